// Stand-in for the vendor sign-on client's EpointDateUtil: the framework's date helpers.
package com.quaralia.sso.client.util;

public class EpointDateUtil extends com.quaralia.core.utils.date.EpointDateUtil {
}
