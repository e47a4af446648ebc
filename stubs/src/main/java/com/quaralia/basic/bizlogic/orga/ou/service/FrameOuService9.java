// Stand-in for the vendor framework's FrameOuService9.
package com.quaralia.basic.bizlogic.orga.ou.service;

public class FrameOuService9
{
}
