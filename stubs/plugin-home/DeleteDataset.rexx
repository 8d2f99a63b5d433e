/* REXX stand-in for the plug-in's DeleteDataset REXX program: it only echoes its arguments. */
parse arg args
say 'received' args
