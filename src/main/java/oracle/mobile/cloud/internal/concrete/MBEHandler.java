package oracle.mobile.cloud.internal.concrete;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Keep the list of MBEs.
 * Need to switch current MBE according to the application's request
 *
 */
public class MBEHandler {
    
    private List<MCSHeaderHandler> mbeList;
    private MCSHeaderHandler currentMBE;
    
    public MBEHandler() {
        mbeList = new ArrayList<MCSHeaderHandler>();
        currentMBE = null;
    }
    
    
    /**
     * Nothing changes while there is no current MBE, or when no listed MBE matches both name and
     * version.
     */
    public void refreshCurrentMBE(String mbeName, String mbeVersion) {
        // No change if there is no current MBE or mbeName & version are same
        if (currentMBE == null
            || (currentMBE.getMBEName().equals(mbeName)
            && currentMBE.getMBEVersion().equals(mbeVersion))) {
            return;
        }
        
        // The first matching entry wins if the same pair was added more than once.
        for (MCSHeaderHandler mbe : mbeList) {
            if (mbe.getMBEName().equals(mbeName)
                && mbe.getMBEVersion().equals(mbeVersion)) {
                // Let the platform be ready for the new MBE
                pause();
                currentMBE = mbe;
                Logger.debug("MBEHandler", "Switch to MBE " + mbe.getMBEName() + "/" + mbe.getMBEVersion());
                return;
            }
        }
    }
    
    
    public MCSHeaderHandler getCurrentMBE() {
        return currentMBE;
    }
    
    
    public void addNewMBE(MCSHeaderHandler newMBE) {
        // Duplicates are not checked, and the newest MBE added always becomes the current one.
        mbeList.add(newMBE);
        // Let the platform be ready for the new MBE
        pause();
        currentMBE = newMBE;
    }
    
    
    public boolean isMBEListEmpty() {
        return mbeList.size() == 0;
    }
    
    
    /**
     * Waits 100 ms. An interrupt ends the wait early, is printed, and stays set on the thread.
     */
    private void pause() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }
}
