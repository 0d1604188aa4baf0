/*
 * Wraps an asset path, takes a display name from its last path segment with the extension removed,
 * and carries a sound id that is set after construction.
 */
package com.bravato.pillowfarm.data;

public class AssetFile {
    private String path; //path to file
    private String name;
    private Integer soundId;

    public AssetFile(String path) {
        this.path = path;
        String[] split = path.split("/");
        String file = split[split.length - 1];
        // Only the last dot is cut, so "sfx/pop.big.ogg" gives "pop.big"; a last segment with no
        // dot leaves name null.
        if(file != null && file.contains(".")) {
            name = file.substring(0, file.lastIndexOf('.')); //remove file extension
        }
    }

    public String getPath() {return path;}
    public String getName() {return name;}
    public Integer getSoundId() {return soundId;}
    public void setSoundId(Integer soundId) {this.soundId = soundId;}
}
