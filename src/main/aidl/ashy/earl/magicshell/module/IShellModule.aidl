package ashy.earl.magicshell.module;

/** Module "shell": runs a command line with the shell's rights and answers its output. */
interface IShellModule {
    String run(String command);
}
