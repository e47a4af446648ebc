// Stand-in for the vendor framework's IUserService.
package com.quaralia.frame.service.organ.user.api;

public interface IUserService
{
}
