/*
 * Relays the apv command's text to every online player with the admin-chat permission, formatted
 * by the configured AdminChannel.Scheme. It acts only when the channel is enabled in config and
 * the sender holds the permission.
 */
package com.telvidor.epicchat;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class AdminChannel implements CommandExecutor {
    public boolean onCommand(CommandSender sender, Command cmd, final String label, String[] args) {
        if ((cmd.getName().equalsIgnoreCase("apv")) &&
                (EpicChat.getInst().getConfig().getBoolean("AdminChannel.Active")) &&
                (sender.hasPermission("EChat.achat"))) {
            if (args.length == 0) {
                sender.sendMessage("/apv <message> - send message on admin channel");
            } else {
                String msg = "";
                for (String s : args) {
                    // Joins the arguments with single spaces, so {"hi","all"} becomes "hi all".
                    msg = msg.isEmpty() ? s : msg + " " + s;
                }

                // Copied into a final local so the anonymous Runnable can capture it.
                final String message = msg;
                //Zeby nie obciazac glownego threada
                Bukkit.getScheduler().runTaskAsynchronously(EpicChat.getInst(), new Runnable() {
                    public void run() {
                        for (Player pl : Bukkit.getOnlinePlayers()) {
                            if (pl.hasPermission("Echat.achat")) {
                                // Colour codes are converted before placeholders are filled, so an
                                // & typed inside the message stays literal.
                                pl.sendMessage(EpicChat.getInst().getConfig().getString("AdminChannel.Scheme").replace("&", "§").replace("%player%", sender.getName()).replace("%message%", message).replace("%prefix%", EpicChat.prefix));
                            }
                        }
                    }
                });
            }
            return true;
        }
        // Returning true even when the checks fail means Bukkit never shows the command's usage
        // text.
        return true;
    }
}
