// Stand-in for the Matter SDK (chip), which no registry serves: the device controller. It only keeps its
// parameters; the SDK's native side, not here, asks their keypair delegate for keys and signatures.
package chip.devicecontroller;

public class ChipDeviceController {

    private final ControllerParams params;

    public ChipDeviceController(ControllerParams params) {
        this.params = params;
    }

    public ControllerParams getControllerParams() {
        return params;
    }
}
