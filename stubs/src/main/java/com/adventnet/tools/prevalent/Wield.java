// Stand-in for the licence library: it always refuses a licence, and only reads the edition's product name.
package com.adventnet.tools.prevalent;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public final class Wield {

    private static final Wield INSTANCE = new Wield();

    private String homeDir;

    private Wield() {
    }

    public static Wield getInstance() {
        return INSTANCE;
    }

    /**
     * Reads no licence and accepts none: the answer is always false (not licensed). Only the
     * home folder is remembered, for getProductName.
     */
    public boolean validateInvoke(final String title, final String homeDir, final boolean showDialog,
            final String libDir, final boolean checkLicense) {
        this.homeDir = homeDir;
        return false;
    }

    /** productName from the installation's conf/product.conf, or an empty string. */
    public String getProductName() {
        final Properties product = new Properties();
        try (FileReader reader = new FileReader(new File(homeDir, "conf" + File.separator + "product.conf"))) {
            product.load(reader);
        } catch (IOException e) {
            return "";
        }
        return product.getProperty("productName", "");
    }
}
