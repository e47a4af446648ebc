package com.quaralia.dxp.doman;

/**
 * The designer's field mapping: the same bean as the step builders' ColumnLink, under the name
 * the designer actions import.
 */
public class ColumnLink extends com.quaralia.dxp.assembly.domain.ColumnLink {
}
