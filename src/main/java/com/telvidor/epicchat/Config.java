/*
 * Keeps a chat prefix for each player, keyed by the player's UUID string, in a map that mirrors a
 * JSON file. The constructor reads a banned-word list from the plugin config and then loads the
 * file through reload. Addprefix deletes, replaces or sets an entry, screens it against the banned
 * words unless the player has the admin permission, tells the target or the sender, and then calls
 * Saveprefix unless it returned early. Saveprefix rewrites the whole file sorted by key, and
 * Getprefix reads the map.
 */
package com.telvidor.epicchat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.bukkit.entity.Player;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Config {

    private File prefixFile;
    private JSONObject prefixJson;
    private JSONParser parser = new JSONParser();
    private HashMap<String, String> prefixs = new HashMap<>();
    /**
     * Filled only in the constructor, so reload does not refresh it.
     */
    List<String> prefix_list;

    public Config(File prefixFile) {
        this.prefixFile = prefixFile;
        this.prefix_list = EpicChat.getInst().getConfig().getStringList("PrefixList");
        reload();
    }

    public void reload() {
        try {
            if (!prefixFile.getParentFile().exists()) {
                prefixFile.getParentFile().mkdirs();
            }
            // A missing file is created holding "{}" so that the parse below yields an empty
            // object instead of failing.
            if (!prefixFile.exists()) {
                PrintWriter pw = new PrintWriter(prefixFile, "UTF-8");

                pw.print("{");

                pw.print("}");

                pw.flush();
                pw.close();
            }
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(prefixFile), "UTF-8")) {
                prefixJson = (JSONObject) parser.parse(reader);
            }
            // A JSONObject is a HashMap, so after this the map and prefixJson are the same object.
            prefixs = prefixJson;


        } catch (Exception ex) {
            // On failure prefixs keeps its earlier contents, and on a first load prefixJson stays
            // null, which makes Saveprefix refuse to write.
            ex.printStackTrace();
        }
    }

    public boolean Saveprefix() {
        // A file that could not be read is not overwritten, so its prefixes are not lost.
        if (prefixJson == null) return false;
        try {
            JSONObject toSave = new JSONObject();
            for (String s : prefixs.keySet()) {
                toSave.put(s, prefixs.get(s));
            }

            // The TreeMap sorts entries by UUID string, so the file's key order is stable between
            // saves.
            TreeMap<String, String> treeMap = new TreeMap<>();
            treeMap.putAll(toSave);
            Gson g = new GsonBuilder().setPrettyPrinting().create();
            String prettyJsonString = g.toJson(treeMap);

            FileWriter fw = new FileWriter(prefixFile, StandardCharsets.UTF_8);
            fw.write(prettyJsonString);
            fw.flush();
            fw.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public void Addprefix(String prefix, Player player, int self, Player sender) {
        // The target is null when the named player is not online.
        if (player == null) return;
        if(prefix.length() == 0){
            prefixs.remove(player.getUniqueId().toString());
            // When self is 1 the target player is told; otherwise the sender is told, and no one
            // when sender is null.
            if(self == 1){
                player.sendMessage(EpicChat.prefix + " prefix has been deleted");
            }else if(sender != null){
                sender.sendMessage(EpicChat.prefix + " prefix has been deleted");
            }
        } else {
            // The match is a case-insensitive substring test: a list entry "Adm" rejects the
            // prefix "[admin]". The rejection goes to the target player, not the sender.
            if (!player.hasPermission("EChat.prefix.admin")) {
                for (String s : prefix_list) {
                    if (prefix.toLowerCase().contains(s.toLowerCase())) {
                        player.sendMessage(EpicChat.prefix + " Prefix: " + prefix + " is not allowed!");
                        return;
                    }
                }
            }
            if (prefixs.containsKey(player.getUniqueId().toString())) {
                prefixs.replace(player.getUniqueId().toString(), prefix);
                if(self == 1){
                    player.sendMessage(EpicChat.prefix+" prefix has been replaced");
                }else if(sender != null) {
                    sender.sendMessage(EpicChat.prefix + " prefix has been replaced");
                }
            } else {
                prefixs.put(player.getUniqueId().toString(), prefix);
                if(self == 1){
                    player.sendMessage(EpicChat.prefix+" prefix has been set");
                }else if (sender != null){
                    sender.sendMessage(EpicChat.prefix+" prefix has been set");
                }
            }
        }

        // Each change that is not rejected is written to disk at once.
        Saveprefix();

    }

    /**
     * Players with no stored prefix get an empty string, never null.
     */
    public String Getprefix(Player player) {
        if (prefixs.containsKey(player.getUniqueId().toString()))
            return prefixs.get(player.getUniqueId().toString());
        return "";
    }

}
