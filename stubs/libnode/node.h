// Stand-in for the Node.js embedding library's header (libnode, a host): only the entry point
// that the app's JNI glue calls.
#pragma once

namespace node {
int Start(int argc, char* argv[]);
}
