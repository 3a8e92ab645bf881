// Glue JNI de NodeRuntime : pose les variables d'environnement, construit argv et lance
// node::Start, qui bloque tant que Node tourne.
#include <jni.h>

#include <cstdlib>
#include <cstring>
#include <string>
#include <vector>

#include "node.h"

extern "C" JNIEXPORT jint JNICALL
Java_com_belvirio_rilopos_neo_NodeRuntime_nativeStart(JNIEnv* env, jobject, jobjectArray args, jobjectArray vars) {
  // Flat name/value pairs; a null value leaves its variable unset.
  for (jsize i = 0; i + 1 < env->GetArrayLength(vars); i += 2) {
    auto name = (jstring)env->GetObjectArrayElement(vars, i);
    auto value = (jstring)env->GetObjectArrayElement(vars, i + 1);
    if (name == nullptr || value == nullptr) continue;
    const char* n = env->GetStringUTFChars(name, nullptr);
    const char* v = env->GetStringUTFChars(value, nullptr);
    setenv(n, v, 1);
    env->ReleaseStringUTFChars(name, n);
    env->ReleaseStringUTFChars(value, v);
  }

  // Node wants its arguments in one contiguous block.
  jsize argc = env->GetArrayLength(args);
  std::vector<std::string> items;
  size_t total = 0;
  for (jsize i = 0; i < argc; i++) {
    auto arg = (jstring)env->GetObjectArrayElement(args, i);
    const char* a = env->GetStringUTFChars(arg, nullptr);
    items.emplace_back(a);
    env->ReleaseStringUTFChars(arg, a);
    total += items.back().size() + 1;
  }
  std::vector<char> block(total);
  std::vector<char*> argv;
  char* at = block.data();
  for (const auto& item : items) {
    memcpy(at, item.c_str(), item.size() + 1);
    argv.push_back(at);
    at += item.size() + 1;
  }
  argv.push_back(nullptr);
  return node::Start(argc, argv.data());
}
