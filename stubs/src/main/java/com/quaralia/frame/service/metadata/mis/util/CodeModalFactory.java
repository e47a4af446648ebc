// Stand-in for the vendor framework's CodeModalFactory: builds the option model of a code list.
package com.quaralia.frame.service.metadata.mis.util;

import com.quaralia.basic.bizlogic.sysconf.code.service.CodeItemsService9;

import java.util.List;
import java.util.Map;

public class CodeModalFactory
{
    /**
     * The items of the code list codeName as value/text maps (what DataUtil.convertMap2ComboBox
     * takes); filter, when given, keeps the items whose value starts with it; addEmpty puts a blank
     * choice first. modalType names the control the model feeds and does not change the items.
     */
    public static List<Map<String, Object>> factory(String modalType, String codeName, String filter,
            boolean addEmpty) {
        List<Map<String, Object>> items = new CodeItemsService9().listCodeItemMaps(codeName);
        if (filter != null && !filter.isEmpty()) {
            items.removeIf(m -> !String.valueOf(m.get("value")).startsWith(filter));
        }
        if (addEmpty) {
            Map<String, Object> empty = new java.util.LinkedHashMap<>();
            empty.put("value", "");
            empty.put("text", "请选择");
            items.add(0, empty);
        }
        return items;
    }
}
