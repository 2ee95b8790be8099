package com.welrerio.wifi.flutter.bean;

/**
 * The plant light picker's settings: four items, item0 to item3, each with its index, whether it
 * is on, and two values. Items left unset are null.
 */
public class PlantLightPickerParams extends PickerParams {

    private PlantLightItemBean item0;
    private PlantLightItemBean item1;
    private PlantLightItemBean item2;
    private PlantLightItemBean item3;

    public PlantLightItemBean getItem0() {
        return item0;
    }

    public void setItem0(PlantLightItemBean item0) {
        this.item0 = item0;
    }

    public PlantLightItemBean getItem1() {
        return item1;
    }

    public void setItem1(PlantLightItemBean item1) {
        this.item1 = item1;
    }

    public PlantLightItemBean getItem2() {
        return item2;
    }

    public void setItem2(PlantLightItemBean item2) {
        this.item2 = item2;
    }

    public PlantLightItemBean getItem3() {
        return item3;
    }

    public void setItem3(PlantLightItemBean item3) {
        this.item3 = item3;
    }

    public static class PlantLightItemBean {
        private int index;
        private boolean isOpen;
        private int value1;
        private int value2;

        public PlantLightItemBean(int index, boolean isOpen, int value1, int value2) {
            this.index = index;
            this.isOpen = isOpen;
            this.value1 = value1;
            this.value2 = value2;
        }

        public int getIndex() {
            return index;
        }

        public boolean isOpen() {
            return isOpen;
        }

        public int getValue1() {
            return value1;
        }

        public int getValue2() {
            return value2;
        }
    }
}
