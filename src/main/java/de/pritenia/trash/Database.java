/*
 * Keeps a UUID-to-name map in data.yml under the plugin data folder, so names of offline players
 * can be resolved to UUIDs and back. The static methods use the static config, which only the
 * singleton constructor assigns, so getInstance must run before any of them.
 */
package de.pritenia.trash;

import cn.nukkit.utils.Config;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.UUID;

public class Database {

    //ATTRIBUTES
    private static Config config;
    private File file;
    private static Database instance;

    //CONSTRUCTORS
    public Database() {
        if (!GarbagePlugin.getInstance().getDataFolder().exists()){
            GarbagePlugin.getInstance().getDataFolder().mkdir();
        }
        file = new File(GarbagePlugin.getInstance().getDataFolder(), "data.yml");
        LinkedHashMap<String,Object> def = new LinkedHashMap<>();
        config = new Config(file,Config.YAML,def);
    }

    //METHODS
    public static void setUUID(String name, UUID uuid) {
        // Writes the name on a first login, or as a rename when the UUID is known but no key maps
        // to this name yet; if the name already maps to any UUID, nothing changes.
        if (Database.getName(uuid) == null) {
            config.set(uuid.toString(), name);
            Logger.log(name + " logged in for the first Time");
            config.save();
        } else if(Database.getUUID(name)==null) {
            Logger.log(Database.getName(uuid) + " changed his name to " + name);
            config.set(uuid.toString(), name);
            config.save();
        }
    }

    /**
     * Scans every key in turn and returns the first whose stored name matches case-insensitively,
     * or null when none does.
     */
    public static UUID getUUID(String name) {
        for (String key : config.getKeys()) {
            if (config.get(key)!=null){
                if (config.getString(key).equalsIgnoreCase(name)) {
                    return UUID.fromString(key);
                }
            }
        }
        return null;
    }

    public static String getName(UUID uuid) {
        if (config.get(uuid.toString()) != null){
            return config.getString(uuid.toString());
        }
        return null;
    }

    //GETTER || SETTER
    public static Database getInstance() {
        if (instance == null) {
            instance = new Database();
        }
        return instance;
    }
}
