/*
 * Serializable list entry for a file or folder on the other device, holding its name, path,
 * directory flag and a selection flag the UI can toggle.
 */
package app.remote;

import java.io.File;
import java.io.Serializable;

class RemoteFile implements Serializable {

    private boolean directory;
    private boolean selected;
    private String name, path = "";


    /**
     * Built from a name alone, so the path stays empty.
     */
    RemoteFile(String name, boolean isDir) {

        this.name = name;
        directory = isDir;
    }


    RemoteFile(File file) {

        this.path = file.getAbsolutePath();
        this.name = file.getName();
        this.directory = file.isDirectory();
    }



    public String getPath() {

        return path;
    }


    public String getName() {

        return name;
    }


    public boolean isDirectory() {

        return directory;
    }


    public boolean isSelected() {

        return selected;
    }


    public void setSelected(boolean selected) {

        this.selected = selected;
    }
}
