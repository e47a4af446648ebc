// Stand-in for the vendor framework's FrameModuleService9.
package com.quaralia.basic.bizlogic.uiset.menu.module.service;

public class FrameModuleService9
{
}
