// Stand-in for the vendor framework's FrameUiService9.
package com.quaralia.basic.bizlogic.ui.service;

public class FrameUiService9
{
}
