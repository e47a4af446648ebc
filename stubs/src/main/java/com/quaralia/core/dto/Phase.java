// Stand-in for the vendor framework's Phase: the page phase handed to an action's doHandler.
package com.quaralia.core.dto;

public enum Phase {
}
