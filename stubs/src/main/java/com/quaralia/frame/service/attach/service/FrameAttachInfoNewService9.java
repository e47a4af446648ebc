// Stand-in for the vendor framework's FrameAttachInfoNewService9.
package com.quaralia.frame.service.attach.service;

public class FrameAttachInfoNewService9
{
}
