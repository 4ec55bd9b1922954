/*
 * Loads user-editable texts from Messages.yml, registers defaults for three keys and saves the
 * file. Texts are returned with every & turned into the § formatting sign.
 */
package de.pritenia.trash;

import cn.nukkit.utils.Config;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

public class Message {

    //ATTRIBUTES
    private File file;
    private Config config;
    private static Message instance;

    //CONSTRUCTORS
    public Message() {
        file = new File(GarbagePlugin.getInstance().getDataFolder(), "Messages.yml");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        config = new Config(file, Config.YAML);
        LinkedHashMap<String, Object> defaults = new LinkedHashMap<>();
        defaults.put("noPermission", "You don't have the permissions to do this");
        defaults.put("needToBePlayer","You need to be a player"); //&4 ode &e geht auch
        defaults.put("neverPlayed","The Player %name% has nerver played on this Server");
        // The defaults are saved into the file so that each key is present there for editing.
        config.setDefault(defaults);
        config.save();
    }



    //METHODS
    public String get(String key) {
        // Callers do any placeholder substitution, such as %name%, on the returned text.
        return replaceKeywords(config.getString(key));
    }

    public String replaceKeywords(String msg) {
        // The regex & matches the plain character, so &4Hi becomes §4Hi.
        msg = msg.replaceAll("&", "§");
        return msg;
    }

    //GETTER || SETTER
    public static Message getInstance() {
        if (instance == null) {
            instance = new Message();
        }
        return instance;
    }
}
