// Stand-in for the Matter SDK (chip), which no registry serves: the parameters a device controller is made with;
// here only the delegate holding its operational key pair.
package chip.devicecontroller;

public final class ControllerParams {

    private final KeypairDelegate keypairDelegate;

    public ControllerParams(KeypairDelegate keypairDelegate) {
        this.keypairDelegate = keypairDelegate;
    }

    public KeypairDelegate getKeypairDelegate() {
        return keypairDelegate;
    }
}
