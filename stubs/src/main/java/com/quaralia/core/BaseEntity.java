// Stand-in for the vendor framework's BaseEntity: an entity is a Record mapped to a table by @Entity(table, id).
package com.quaralia.core;

import com.quaralia.core.grammar.Record;

public class BaseEntity extends Record {
    private static final long serialVersionUID = 1L;

}
