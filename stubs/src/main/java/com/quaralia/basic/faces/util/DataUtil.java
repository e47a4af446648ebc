// Stand-in for the vendor framework's DataUtil: turns value/text maps into combo-box items.
package com.quaralia.basic.faces.util;

import com.quaralia.core.dto.model.SelectItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataUtil
{
    public static List<SelectItem> convertMap2ComboBox(List<Map<String, Object>> maps) {
        List<SelectItem> items = new ArrayList<>();
        for (Map<String, Object> m : maps) {
            Object text = m.get("text");
            items.add(new SelectItem(m.get("value"), text == null ? null : text.toString()));
        }
        return items;
    }
}
