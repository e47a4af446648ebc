// Stand-in for the vendor framework's FrameUserService9.
package com.quaralia.basic.bizlogic.orga.user.service;

public class FrameUserService9
{
}
