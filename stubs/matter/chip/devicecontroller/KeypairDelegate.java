// Stand-in for the Matter SDK (chip), which no registry serves: the operational key pair the device controller
// asks for when it signs.
package chip.devicecontroller;

public interface KeypairDelegate {

    byte[] createCertificateSigningRequest();

    byte[] ecdsaSignMessage(byte[] message);

    void generatePrivateKey();

    byte[] getPublicKey();
}
