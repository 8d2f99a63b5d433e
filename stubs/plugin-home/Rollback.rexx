/* REXX stand-in for the plug-in's Rollback REXX program: it only echoes its arguments. */
parse arg args
say 'received' args
