/* REXX stand-in for the plug-in's RollbackV2 REXX program: it only echoes its arguments. */
parse arg args
say 'received' args
