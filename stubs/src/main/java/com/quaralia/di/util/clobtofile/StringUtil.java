// Stand-in for the maker's Kettle step StringUtil: holds the settings the project sets and reads back.
package com.quaralia.di.util.clobtofile;

public class StringUtil {
}
