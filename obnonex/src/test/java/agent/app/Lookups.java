package agent.app;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Looks up each host name named by an argument with InetAddress.getByName, then with getAllByName,
 * and prints what happened.
 */
public class Lookups {

    public static void main(String[] args) {
        for (String host : args) {
            try {
                System.out.println("getByName " + host + " " + InetAddress.getByName(host).getHostAddress());
            } catch (UnknownHostException e) {
                System.out.println("getByName " + host + " refused: " + e);
            }
            try {
                // On success getAllByName returns at least one address, so index 0 exists. This
                // call runs even after getByName refuses.
                System.out.println("getAllByName " + host + " " + InetAddress.getAllByName(host)[0].getHostAddress());
            } catch (UnknownHostException e) {
                System.out.println("getAllByName " + host + " refused: " + e);
            }
        }
    }
}
