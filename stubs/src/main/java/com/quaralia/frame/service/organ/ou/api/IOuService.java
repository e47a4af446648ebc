// Stand-in for the vendor framework's IOuService: the organisation units in frame_ou.
package com.quaralia.frame.service.organ.ou.api;

import com.quaralia.frame.service.organ.ou.entity.FrameOu;

public interface IOuService
{
    /** True when the OU hangs under another base OU (its data is kept under that base OU). */
    boolean isDependenceOu(String ouGuid);

    FrameOu getOuByOuGuid(String ouGuid);

    String getOuNameByUserGuid(String userGuid);
}
