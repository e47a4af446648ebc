// Stand-in for the vendor framework's organisation services: OUs and users read from frame_ou and frame_user.
package com.quaralia.frame.service.organ.impl;

import com.quaralia.basic.bizlogic.orga.ou.service.FrameOuService9;
import com.quaralia.basic.bizlogic.orga.user.service.FrameUserService9;
import com.quaralia.frame.service.organ.ou.api.IOuService;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.user.api.IUserService;

import org.springframework.stereotype.Service;

@Service
public class OrganServiceImpl implements IOuService, IUserService
{
    @Override
    public boolean isDependenceOu(String ouGuid) {
        FrameOu ou = getOuByOuGuid(ouGuid);
        return ou != null && ou.getBaseouguid() != null && !ou.getBaseouguid().isEmpty()
                && !ou.getBaseouguid().equals(ouGuid);
    }

    @Override
    public FrameOu getOuByOuGuid(String ouGuid) {
        return new FrameOuService9().getOuByOuGuid(ouGuid);
    }

    @Override
    public String getOuNameByUserGuid(String userGuid) {
        return new FrameOuService9().getOuNameByUserGuid(userGuid);
    }

    @Override
    public String getUserNameByUserGuid(String userGuid) {
        return new FrameUserService9().getUserNameByUserGuid(userGuid);
    }
}
