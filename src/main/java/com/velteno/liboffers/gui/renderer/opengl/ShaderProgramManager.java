package com.velteno.liboffers.gui.renderer.opengl;

import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

/**
 * Gives the entire library the ability to store shader programs without wanting to
 * rewrite identical shader programs
 */
public class ShaderProgramManager {
    private static final String LOG_TAG = "OffersShaderProgramManager";
    private static final boolean ENABLE_SHADERPROGRAMMANAGER_LOG = false;

    private ShaderProgramManager() {
        programs = new HashMap<String, ShaderProgram>(2);
    }

    public ShaderProgram programForKey(String key) {
        // check the key is valid
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("Trying to retrieve program with invalid key from shader program manager");
        }

        // return the requested program
        return programs.get(key);
    }

    /**
     * A program stored under an existing key replaces the old entry, and the replaced program is
     * not shut down.
     */
    public void addProgramForKey(ShaderProgram program, String key) {
        // check the program and the key are valid
        if (program == null) {
            throw new IllegalArgumentException("Trying to add invalid program to shader program manager");
        }

        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("Trying to add program with invalid key from shader program manager");
        }

        // add the program to the programs cache
        programs.put(key, program);
    }

    public void removeAllPrograms() {
        doRemoveAllPrograms();
    }

    private void shutdown() {
        OffersLog.d(LOG_TAG, "ShaderProgramManager shutdown", ENABLE_SHADERPROGRAMMANAGER_LOG);

        // remove all programs from the cache
        removeAllPrograms();

        // reclaim dealloced memory
        programs = null;
    }

    private void doRemoveAllPrograms() {
        // Every cached program is shut down before the map is cleared. ShaderProgram objects still
        // held elsewhere then carry program id 0 and no shaders.
        for (ShaderProgram program : programs.values()) {
            // delete the program's shaders and the program itself
            program.shutdown();
        }
        programs.clear();
    }


    private static ShaderProgramManager ourInstance = new ShaderProgramManager();
    private HashMap<String, ShaderProgram> programs;

    public static ShaderProgramManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new ShaderProgramManager();
        }

        return ourInstance;
    }

    /**
     * This shuts down the singleton and drops it; the next getInstance builds a fresh, empty
     * manager.
     */
    public static void releaseInstance() {
        if (ourInstance != null) {
            ourInstance.shutdown();
            ourInstance = null;
        }
    }
}
