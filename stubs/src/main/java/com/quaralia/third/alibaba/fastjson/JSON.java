// Stand-in for the vendor framework's repackaged fastjson JSON: the served fastjson's.
package com.quaralia.third.alibaba.fastjson;

public abstract class JSON extends com.alibaba.fastjson.JSON {
}
