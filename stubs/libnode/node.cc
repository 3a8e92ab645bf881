// Stand-in for the Node.js embedding library libnode (a host, not rebuilt here). node::Start runs
// this machine's `node` as a child process with the same arguments and environment, ends it with
// the thread that started it (and so with the JVM), and returns its exit code.
#include "node.h"

#include <errno.h>
#include <signal.h>
#include <sys/prctl.h>
#include <sys/wait.h>
#include <unistd.h>

namespace node {

int Start(int argc, char* argv[]) {
  (void)argc;
  pid_t pid = fork();
  if (pid < 0) return 1;
  if (pid == 0) {
    // The JVM blocks some signals in its threads; node needs them back.
    sigset_t all;
    sigfillset(&all);
    sigprocmask(SIG_UNBLOCK, &all, nullptr);
    prctl(PR_SET_PDEATHSIG, SIGTERM);
    execvp("node", argv);
    _exit(127);
  }
  int status = 0;
  while (waitpid(pid, &status, 0) < 0) {
    if (errno != EINTR) return 1;
  }
  return WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
}

}  // namespace node
