// Stand-in for the vendor framework's MetaDataLogCode.
package com.quaralia.frame.service.metadata;

public class MetaDataLogCode
{
}
