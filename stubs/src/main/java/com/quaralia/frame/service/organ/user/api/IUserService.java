// Stand-in for the vendor framework's IUserService: the users in frame_user.
package com.quaralia.frame.service.organ.user.api;

public interface IUserService
{
    String getUserNameByUserGuid(String userGuid);
}
