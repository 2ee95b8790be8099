/*
 * Describes one collapsible group in a list: its kind, title, raw list of child items and
 * selection and expansion flags.
 */
package com.welrerio.wifi.Model;

import java.util.List;

public class GroupLayoutItem {
    /**
     * Each constant carries a fixed int code from 0 to 2, returned by getType.
     */
    public enum GroupLayoutType
    {
        GroupLayoutType_Devices(0),
        GroupLayoutType_Group(1),
        GroupLayoutType_Scenes(2);

        /**
         * 定义一个类型
         */
        private int type;
        /**
         * 类型的构造方法
         *
         * @param _type 类型
         */
        GroupLayoutType(int _type) {
            this.type = _type;
        }

        /**
         * 返回类型
         *
         * @return 返回定义的类型
         */
        public int getType() {
            return type;
        }
    };

    public GroupLayoutType type;
    public String title;
    public List items;
    public boolean selected;
    public boolean expanded;
}
