// Stand-in for the vendor framework's FrameTaskService9.
package com.quaralia.basic.bizlogic.sysconf.taskmanager.service;

public class FrameTaskService9
{
}
