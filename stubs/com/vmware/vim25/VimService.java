package com.vmware.vim25;

/**
 * Stand-in for the vim25 service of the vSphere Web Services. Its port answers from the inventory
 * data file named by the setting VIM25_INVENTORY (a system property or an environment variable),
 * else from data/vim25/inventory.txt beside the stand-in bin folder (EG_STANDIN_BIN); see
 * standin.VimInventory for the file's format.
 */
public class VimService {
    public VimPortType getVimPort() {
        return new standin.VimInventory();
    }
}
