/* REXX stand-in for the plug-in's DeploymentV1 REXX program: it only echoes its arguments. */
parse arg args
say 'received' args
