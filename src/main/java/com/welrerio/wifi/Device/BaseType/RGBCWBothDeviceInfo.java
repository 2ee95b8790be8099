/*
 * Models a device with both RGB colour and warm/cool white channels. Plain states keep red, green,
 * blue, warmWhite and coolWhite bytes. A DeviceState2StandardLamp instead keeps the colour as HSV
 * (hue in colorTemp, saturation in the red level and value in the green level, as percentages) and
 * the white as a cool share in the blue level and a total in the white level. Every setter writes
 * scene index or mode 0x61, lamps pick an effect mode from whether the other side is also lit, and
 * each setter ends with refresh, which derives power from the levels unless isStatePersistent()
 * holds. getStatusModeType combines the state code with getMappedWiringType() to choose the status
 * mode.
 */
package com.welrerio.wifi.Device.BaseType;

import android.graphics.Color;

import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState2StandardLamp;

import app.util.ColorUtils;

public abstract class RGBCWBothDeviceInfo extends BaseDeviceInfo {

    public RGBCWBothDeviceInfo(DeviceInfo device) {
        super(device);
    }

    @Override
    public String getFullBrightnessText() {
        if (this.deviceState == null) return "Offline";
        float freshBrightness = ColorUtils.getBrightness(getColor());
        int coolWhite = 0;
        {
            // Warm and cool are each rounded to a percentage and added, so warm 255 and cool 128
            // give 100 + 50 = 150.
            coolWhite += Math.round((this.deviceState.warmWhite & 0xFF) * 100f / 255);
            coolWhite += Math.round((this.deviceState.coolWhite & 0xFF) * 100f / 255);
        }
        if (this.deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp lampState = (DeviceState2StandardLamp) this.deviceState;
            // For a lamp, the stored white level percentage is shown instead of that sum.
            coolWhite = lampState.getWhiteLevel();
        }
        return "RGB: " + Math.round(freshBrightness * 100) + "%,CCT: " + coolWhite + "%";
    }


    @Override
    public int getColor() {
        if (this.deviceState == null) return 0;
        if (this.deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp lampState = (DeviceState2StandardLamp) this.deviceState;
            // Rebuilds the colour from the stored HSV: colorTemp holds the hue in degrees, and the
            // red and green levels hold saturation and value as percentages, e.g. 0, 100, 50 gives
            // a half-bright red.
            return Color.HSVToColor(new float[]{lampState.getColorTemp(), (float) (lampState.getRedLevel() / 100d), (float) (lampState.getGreenLevel() / 100d)});

        } else {
            return Color.rgb(this.deviceState.red & 0xFF, this.deviceState.green & 0xFF, this.deviceState.blue & 0xFF);
        }
    }

    @Override
    public int getBrightness() {
        if (this.deviceState == null) return 0;
        if (this.deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp lampState = (DeviceState2StandardLamp) this.deviceState;

            // The cool part of the white: the blue share of the white level, rounded up.
            return (int) Math.ceil(((((lampState.getBlueLevel() * 255) / 100d) * lampState.getWhiteLevel()) / 100d));
        } else {
            return this.deviceState.coolWhite & 0xFF;
        }
    }

    @Override
    public void setWhiteLevels(int warmValue, int coolValue) {
        if (this.deviceState == null) return;
        if (this.deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp lampState = (DeviceState2StandardLamp) this.deviceState;
            lampState.setSceneIndex(0x61);
            int total = coolValue + warmValue;
            lampState.setBlueLevel(Math.round((coolValue * 1f) / total * 100));
            lampState.setWhiteLevel((int) (total / 255.0 * 100));

            // 0x5a is chosen while the colour (green level, the HSV value) is also lit, and 0xf
            // when only white is lit.
            if (lampState.getGreenLevel() != 0) {
                lampState.setEffectMode(0x5a);
            } else {
                lampState.setEffectMode(0xf);
            }
        } else {
            this.deviceState.mode = (byte) 0x61;
            this.deviceState.red = (byte) 0;
            this.deviceState.green = (byte) 0;
            this.deviceState.blue = (byte) 0;
            this.deviceState.warmWhite = (byte) warmValue;
            this.deviceState.coolWhite = (byte) coolValue;
        }
        refresh();
    }

    @Override
    public void setColor(int color) {

        if (this.deviceState == null) return;
        if (this.deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp lampState = (DeviceState2StandardLamp) this.deviceState;
            lampState.setSceneIndex(0x61);
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);

            // Hue is truncated to whole degrees, and saturation and value to whole percents, so
            // getColor may return a slightly different colour than the one set.
            lampState.setColorTemp((int) hsv[0]);
            lampState.setRedLevel((int) (hsv[1] * 100));
            lampState.setGreenLevel((int) (hsv[2] * 100));
            lampState.setSceneIndex(0x61);
            // 0x5a is chosen while white is also lit, and 0xf0 for colour alone.
            if (lampState.getWhiteLevel() != 0) {
                lampState.setEffectMode(0x5a);
            } else {
                lampState.setEffectMode(0xf0);
            }
        } else {
            // The plain path writes only the RGB bytes and leaves the white bytes as they are, so
            // colour and white can be on together.
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            this.deviceState.mode = (byte) 0x61;
            this.deviceState.red = (byte) r;
            this.deviceState.green = (byte) g;
            this.deviceState.blue = (byte) b;
        }

        refresh();
    }

    @Override
    public void setBrightness(int brightness) {
        if (this.deviceState == null) return;
        if (this.deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp lampState = (DeviceState2StandardLamp) this.deviceState;
            lampState.setSceneIndex(0x61);
            lampState.setBlueLevel(100);
            // The whole level goes to the cool share, e.g. 255 gives white 100 and a getBrightness
            // of 255.
            lampState.setWhiteLevel((int) ((brightness / 255.0) * 100));
            if (lampState.getGreenLevel() != 0) {
                lampState.setEffectMode(0x5a);
            } else {
                lampState.setEffectMode(0xf);
            }

        } else {
            this.deviceState.mode = (byte) 0x61;
            // Warm is zeroed so the plain bytes hold only cool white.
            this.deviceState.warmWhite = (byte) 0;
            this.deviceState.coolWhite = (byte) brightness;
        }
        refresh();
    }


    @Override
    public int getStateCode() {
        if (this.deviceState == null) return 0;
        if (this.deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp lampState = (DeviceState2StandardLamp) this.deviceState;
            // Lamps report their scene index, which the setters here set to 0x61.
            return lampState.getSceneIndex();
        } else {
            return super.getStateCode();
        }
    }

    @Override
    public StatusModeType getStatusModeType() {
        if (this.deviceState == null) {
            return StatusModeType.StatusModeType_NONE;
        }
        // For types 1 to 5, a state code of 0x61, 0x62 or 0x63 picks a mode from the type, and any
        // other code gives Dynamic. Types 6 and 7 ignore the state code, and any other type gives
        // NONE.
        switch (getMappedWiringType()) {
            case 1:
                if (getStateCode() == 0x61 || getStateCode() == 0x62 || getStateCode() == 0x63) {
                    return StatusModeType.StatusModeType_RGB;
                }
                return StatusModeType.StatusModeType_Dynamic;

            case 2:
            case 3:
                if (getStateCode() == 0x61 || getStateCode() == 0x62 || getStateCode() == 0x63) {
                    return StatusModeType.StatusModeType_RGB_W_Both;
                }
                return StatusModeType.StatusModeType_Dynamic;

            case 4:
            case 5:
                if (getStateCode() == 0x61 || getStateCode() == 0x62 || getStateCode() == 0x63) {
                    // Types 4 and 5 report RGB while the colour has any brightness, and CCT once
                    // it is black.
                    if (ColorUtils.getBrightness(getColor()) > 0) {
                        return StatusModeType.StatusModeType_RGB;
                    }
                    return StatusModeType.StatusModeType_CCT;
                }
                return StatusModeType.StatusModeType_Dynamic;
            case 6:
                return StatusModeType.StatusModeType_Cool;
            case 7:
                return StatusModeType.StatusModeType_CCT;
            default:
                return StatusModeType.StatusModeType_NONE;
        }
    }

    @Override
    public void setWhiteValue(int whiteValue) {
        if (this.deviceState == null) return;
        if (this.deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp lampState = (DeviceState2StandardLamp) this.deviceState;
            lampState.setSceneIndex(0x61);
            // Blue 0 puts the whole level in the warm share, so getWhiteLevel reads about
            // whiteValue and getBrightness reads 0.
            lampState.setBlueLevel(0);
            lampState.setWhiteLevel((int) (((whiteValue) / 255.0) * 100));

            if (lampState.getGreenLevel() != 0) {
                lampState.setEffectMode(0x5a);
            } else {
                lampState.setEffectMode(0xf);
            }
        } else {
            // The RGB bytes are left as they are; only the whites change.
            this.deviceState.coolWhite = (byte) 0;
            this.deviceState.mode = (byte) 0x61;
            this.deviceState.warmWhite = (byte) whiteValue;
        }
        refresh();
    }

    @Override
    protected void refresh() {
        if (this.deviceState == null) return;
        if (isStatePersistent()) return;

        if (this.deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp lampState = (DeviceState2StandardLamp) this.deviceState;
            // A lamp is on unless both the colour value (green level) and the white level are
            // zero.
            setPowerState(!((lampState.getGreenLevel() == 0) && (lampState.getWhiteLevel() == 0)));
        } else {
            // Plain states count as off only when all five channel bytes are zero.
            setPowerState(!(((this.deviceState.red == 0) && (this.deviceState.green == 0)) && ((this.deviceState.blue == 0) && (this.deviceState.warmWhite == 0)) && (this.deviceState.coolWhite == 0)));
        }
    }

    @Override
    public int getWhiteLevel() {
        if (this.deviceState == null) return 0;
        if (this.deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp lampState = (DeviceState2StandardLamp) this.deviceState;

            int a = getBrightness();//0->255
            // Total white as 0..255 minus the cool part, leaving the warm part, e.g. white 50 with
            // blue 0 gives 127.
            double b = lampState.getWhiteLevel() * 255 / 100.0;
            int s = (int) (b - a);

            return s;
        } else {
            return this.deviceState.warmWhite & 0xFF;
        }
    }


}
