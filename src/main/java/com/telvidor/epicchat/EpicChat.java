/*
 * Runs a Bukkit chat-moderation plugin. onEnable copies config values into fields, creates the
 * tracking maps, registers this class as listener and starts a repeating broadcast; the reload
 * command repeats only the field copying. Commands toggle the shared chatOn flag, clear chat and
 * manage player prefixes through a Config object backed by prefixs.json. Each chat message passes,
 * in order, the chat-off gate, a per-player cooldown, the censure and advertisement word lists
 * (which kick and may ban), caps lowering, colour codes and an optional format that inserts the
 * player's prefix. Join and quit messages come from the first listed permission group the player
 * holds.
 */
package com.telvidor.epicchat;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class EpicChat extends JavaPlugin implements CommandExecutor, Listener { 
	
	/**
	 * Position of the next auto-broadcast message; reset to 0 on each config load so a shorter
	 * reloaded list starts from its first entry.
	 */
	int autoMSG_index = 0;
	int capsLock_minLength;
	int autoMSG_time;
	int cooldown_time;
	/**
	 * Set of characters counted as capitals: checkUppercase counts any message character that
	 * appears anywhere in this string.
	 */
	String capsLock_upperCaseList;
	
	static String chaton_message, chatoff_message;
	String censure_messagep, advert_messagep, cooldown_message;
	
	/**
	 * One switch read by the chat handler and written by /chat on and /chat off.
	 */
	public static boolean chatOn;
	static String prefix;
	
	List<String> censure_list, advert_list, autoMSG_messageList;
	
	/**
	 * Keyed by Player object and removed on quit, so it holds entries only for players still
	 * online.
	 */
	ConcurrentHashMap<Player, Long> cooldown_lastMessage;
	/**
	 * Keyed by player name and never cleared, so offence counts last until the plugin is enabled
	 * again.
	 */
	ConcurrentHashMap<String, Integer> censure_kickBeforePerm, advert_kickBeforePerm;
	
	private static EpicChat instance;
	Config config;
	
	public static EpicChat getInst(){
		return instance;
	}
	
	@Override
	public void onEnable() {
		instance = this;
		chatOn = true;

		ConfigToVariables();
		
		cooldown_lastMessage        = new ConcurrentHashMap<Player, Long>();
		censure_kickBeforePerm = new ConcurrentHashMap<String,Integer>();
		advert_kickBeforePerm  = new ConcurrentHashMap<String,Integer>();
		
		// apv goes to AdminChannel; chat, echat and prefix fall through to this class's onCommand,
		// because JavaPlugin is the default executor for its own commands.
		getCommand("apv").setExecutor(new AdminChannel());
		getServer().getPluginManager().registerEvents(this, this);
		
		autoMsg();
		
		config = new Config(new File(getDataFolder(),"prefixs.json"));
	}
	
	void ConfigToVariables(){
		censure_list       = getConfig().getStringList("censure.List");
		advert_list        = getConfig().getStringList("advertisement.List");
		autoMSG_messageList= getConfig().getStringList("AutoMsg.listMsg"); 
		
		prefix             = getConfig().getString("Prefix").replace("&", "§" );
		chatoff_message    = getConfig().getString("Chat.msgoff");
		chaton_message     = getConfig().getString("Chat.msgon");
		censure_messagep   = getConfig().getString("censure.Messagep");
		advert_messagep    = getConfig().getString("advertisement.Messagep");
		cooldown_message   = getConfig().getString("cooldown.message");
		
		capsLock_minLength = getConfig().getInt("CapsLock.min-length");
		
		capsLock_upperCaseList = getConfig().getString("CapsLock.uppercase");
		
		autoMSG_time   = getConfig().getInt("AutoMsg.time");
		cooldown_time  = getConfig().getInt("cooldown.time");
		autoMSG_index  = 0;
		
		// Writes the bundled config.yml only when no config file exists; the values above were
		// already read through getConfig.
		saveDefaultConfig();
	}

	private void autoMsg() {
		// The period autoMSG_time is read only here, once, so a reload changes the message list
		// but not the interval. Both delay and period are in server ticks.
		Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
			
			@Override
			public void run() {
				if(getConfig().getBoolean("AutoMsg.active") == true){
					// Posts the current entry, then advances the index. With three messages the
					// index goes 0, 1, 2, reaches 3, equals the size and is reset to 0. The list
					// must hold at least one entry while AutoMsg.active is true.
					Bukkit.broadcastMessage(autoMSG_messageList.get(autoMSG_index++).replace("&", "§").replace("%prefix%", prefix));
					if(autoMSG_index == autoMSG_messageList.size()) autoMSG_index = 0;
				}
			}
		}, 10, autoMSG_time);
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if(cmd.getName().equalsIgnoreCase("chat")) {
			// Returning true without output tells Bukkit the command was handled, so no usage text
			// is shown to someone lacking the permission.
			if(sender.hasPermission("EChat.chat") == false) return true;
			if(args.length == 0) {
				sender.sendMessage("/chat cc - Clear chat");
				sender.sendMessage("/chat on - Turn on chat");
				sender.sendMessage("/chat off [reason] - Turn off chat <with reason>");
				return true;
			} else {
				if(args[0].equalsIgnoreCase("cc")) {
					// A hundred blank broadcasts push earlier lines off every client's visible
					// chat.
					for(int i = 0; i < 100; i++) {
						Bukkit.broadcastMessage("  ");
					}
					Bukkit.broadcastMessage(getConfig().getString("Chat.Ccmsg").replace("&", "§").replace("%player%", sender.getName()).replace("%prefix%", prefix));
					return true;
				} else if(args[0].equalsIgnoreCase("on")) {
					if(chatOn == false) {
						Bukkit.broadcastMessage(chaton_message.replace("&", "§").replace("%prefix%", prefix));
						chatOn = true;
						return true;
					} else {
						sender.sendMessage(getConfig().getString("Chat.msgIsOn").replace("&","§").replace("%prefix%", prefix));
						return true;
					}
				} else if(args[0].equalsIgnoreCase("off")) {
					if(chatOn == true) {
						String reason = "";
						// Joins the words after "off" with a trailing space, so "/chat off server
						// restart" gives "server restart " for %reason%.
						for(int i = 1; i < args.length; i++) {
							reason = reason + args[i] + " ";
						}
						Bukkit.broadcastMessage(chatoff_message.replace("%reason%",reason).replace("&", "§").replace("%prefix%", prefix));
						chatOn = false;
						return true;
					} else {
						sender.sendMessage(getConfig().getString("Chat.msgIsOff").replace("&","§").replace("%prefix%", prefix));
						return true;
					}
				}
			}
		} else if(cmd.getName().equalsIgnoreCase("echat")){
			// Nothing is sent unless the sender has the permission and passes exactly one
			// argument, "reload".
			if(sender.hasPermission("EChat.reload") == true && args.length == 1){
				if(args[0].equalsIgnoreCase("reload")){
					this.reloadConfig();
					ConfigToVariables();
					sender.sendMessage(prefix + ChatColor.GOLD + " Reload complete");
				}
			}
		} else if(cmd.getName().equalsIgnoreCase("prefix")) {
			if(sender.hasPermission("EChat.prefix") == false) return true;
			if(args.length == 0) {
				if(sender.hasPermission("EChat.prefix")) {
					sender.sendMessage("/prefix set <prefix> - Set the prefix");
					sender.sendMessage("/prefix remove - Remove the prefix");
				}
				if(sender.hasPermission("EChat.prefix.pro")) {
					sender.sendMessage("/prefix set <prefix> <player> - Set the prefix for other player");
					sender.sendMessage("/prefix remove <player> - Remove the prefix for other player");
				}
			}
			else if(args.length == 1) {
				if(args[0].equalsIgnoreCase("remove")) {
					// The int flag is 1 when players change their own prefix. It is 0 when acting
					// on someone named by Bukkit.getPlayer, which also passes the acting player,
					// or null for console.
					if (sender instanceof Player) config.Addprefix("",(Player) sender,1,null);
				}
			}
			else if(args.length == 2) {
				if(args[0].equalsIgnoreCase("set")) {
					if (sender instanceof Player) {
						config.Addprefix(args[1],(Player) sender,1,null);
					}
				}
				else if(args[0].equalsIgnoreCase("remove")) {
					if(sender.hasPermission("EChat.prefix.pro")) config.Addprefix("",Bukkit.getPlayer(args[1]),0,sender instanceof Player ? (Player) sender : null);
				}
			}
			else if(args.length == 3) {
				if(sender.hasPermission("EChat.prefix.pro")) {
					if(args[0].equalsIgnoreCase("set")) config.Addprefix(args[1],Bukkit.getPlayer(args[2]),0, sender instanceof Player ? (Player) sender : null);
				}
			}
		}
		return true;
	}

	@EventHandler
	public void playerChatEvent(AsyncPlayerChatEvent e){
		final Player player = e.getPlayer();	
		final String message= e.getMessage();
		
		// Players holding EChat.send may still talk while chat is off.
		if (chatOn == false && !e.getPlayer().hasPermission("EChat.send")){
			e.getPlayer().sendMessage(getConfig().getString("Chat.msgDisabledPlayer").replace("&", "§").replace("%prefix%", prefix));
			e.setCancelled(true);
			return;
		}
		
		if (!player.hasPermission("EChat.nocooldown")) {
			if(cooldown_lastMessage.containsKey(player)) {
				long time = System.currentTimeMillis() - cooldown_lastMessage.get(player);
				// cooldown.time is in seconds. With 3, a message 2500 ms after the last accepted
				// one is cancelled and the stored time is kept, so the wait counts from the last
				// accepted message. Cancelling does not stop the checks below.
				if (time >= cooldown_time*1000) {
					cooldown_lastMessage.put(player, System.currentTimeMillis());
				} else {
					e.setCancelled(true);
					player.sendMessage(cooldown_message.replace("&", "§").replace("%prefix%", prefix));
				}
			} else {
				cooldown_lastMessage.put(player, System.currentTimeMillis());
			}
		}
		
		if(player.hasPermission("EChat.nocensure") == false) {
			for(final String s : censure_list) {
				if(message.contains(s)) {
					// AsyncPlayerChatEvent may fire off the main thread, so the kick is handed to
					// the scheduler to run there.
					Bukkit.getScheduler().runTask(this, new Runnable() {
						@Override
						public void run() {
							player.kickPlayer(censure_messagep.replace("&", "§").replace("%prefix%", prefix).replace("%censure%", s));
						}
					});
					// The loop stops at the first match, so a message kicks and counts once.
					e.setCancelled(true);
					if(getConfig().getString("censure.Messagec").length() > 0) Bukkit.broadcastMessage(getConfig().getString("censure.Messagec").replace("&", "§").replace("%player%", player.getDisplayName()).replace("%prefix%", prefix));
					if(getConfig().getBoolean("censure.PermEnable") == true) {
						if(censure_kickBeforePerm.containsKey(player.getName())) {
							int kickBeforePerm = censure_kickBeforePerm.get(player.getName());
							kickBeforePerm++;
							// With KickBeforePerm 3: first match stores 1, second stores 2, third
							// reaches 3 and bans. The count is not stored on a ban, so each later
							// match bans again.
							if(kickBeforePerm < getConfig().getInt("censure.KickBeforePerm")) {
								censure_kickBeforePerm.replace(player.getName(), kickBeforePerm);
							} else {
								Bukkit.getBanList(BanList.Type.NAME).addBan(player.getName(), getConfig().getString("censure.MessageBan").replace("&", "§").replace("%prefix%", prefix), null, "console");
							}
						} else {
							censure_kickBeforePerm.put(player.getName(), 1);
						}
					}
					break;
				}
			}
		}
		
		if(player.hasPermission("EChat.advert") == false) {
			for(final String s : advert_list) {
				if(message.contains(s)) {
					Bukkit.getScheduler().runTask(this, new Runnable() {
						@Override
						public void run() {
							player.kickPlayer(advert_messagep.replace("&", "§").replace("%prefix%", prefix).replace("%advert%", s));
						}
					});
					// The advertisement check runs even if the censure check already cancelled the
					// message, so one message can trigger both.
					e.setCancelled(true);
					if(getConfig().getString("advertisement.Messagec").length() > 0) Bukkit.broadcastMessage(getConfig().getString("advertisement.Messagec").replace("&", "§").replace("%player%", player.getDisplayName()).replace("%prefix%", prefix));
					if(getConfig().getBoolean("advertisement.PermEnable") == true) {
						if(advert_kickBeforePerm.containsKey(player.getName())) {
							int kickBeforePerm = advert_kickBeforePerm.get(player.getName());
							kickBeforePerm++;
							if(kickBeforePerm < getConfig().getInt("advertisement.KickBeforePerm")) {
								advert_kickBeforePerm.put(player.getName(), kickBeforePerm);
							} else {
								Bukkit.getBanList(BanList.Type.NAME).addBan(player.getName(), getConfig().getString("advertisement.MessageBan").replace("&", "§").replace("%prefix%", prefix), null, "console");
							}
						} else {
							advert_kickBeforePerm.put(player.getName(), 1);
						}
					}
					break;
				}
			}
		}
		
		if(player.hasPermission("EChat.capson") == false) {
			// With min-length 5, "HELLO there" counts five capitals and the whole message is
			// lowercased.
			if(checkUppercase(e.getMessage()) >= capsLock_minLength) {
				e.setMessage(e.getMessage().toLowerCase());
			}
		}
		
		if(player.hasPermission("EChat.chatcolor") == true) {
			e.setMessage(e.getMessage().replace("&", "§"));
		}
		
		if(getConfig().getBoolean("MsgFormatActive")){
			String s = getConfig().getString("MsgFormat");
			
			String prefixp = config.Getprefix(e.getPlayer()).replace("&", "§");
			
			// Without a prefix, drop everything up to the first '|' of the format
			if(prefixp.length() == 0 && s.contains("|"))
				s = s.substring(s.indexOf("|")+1);
			
			// The format goes through String.format, so % in names and prefixes becomes %% to
			// print literally, and %message% maps to argument 2, the message.
			// "&7%prefix%|%player%: %message%" with prefix VIP yields "§7VIP Steve: %2$s".
			e.setFormat(s.replace("&", "§").replace("%player%", e.getPlayer().getName().replace("%", "%%")).replace("%message%", "%2$s").replace("%prefix%", prefixp.replace("%", "%%")).replace("|", " "));
		}
	}
	
	/**
	 * Tests one character at a time, so "AbC" with uppercase list "ABC" returns 2.
	 */
	public int checkUppercase(String message){
		int upperCaseAmount = 0;
		for(int i = 0 ; i < message.length() ; i++) 
			if(capsLock_upperCaseList.contains(message.substring(i,(i+1)))) 
				upperCaseAmount++;
		return upperCaseAmount;
	}
	
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event){
		if(getConfig().getBoolean("Join.disabled") == true) return;
			
		final Player player = event.getPlayer();

		// Entries: one leading character, the permission group up to the last '$', then the message
		for(String s : getConfig().getStringList("Join.messages")) {
			// "$vip$Welcome %player%" gives group "vip" and message "Welcome %player%". Every
			// entry needs a '$' after its first character, or substring throws. If no group
			// matches, the join message is set empty.
			final String group = s.substring(1,s.lastIndexOf('$'));
			if(player.hasPermission("EChat.join." + group)){
				event.setJoinMessage(s.substring(s.lastIndexOf('$')+1).replace("&", "§")
						.replace("%player%", player.getDisplayName()));
						
				return;
			}
		}
		event.setJoinMessage("");
	}
	
	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event){
		// Done before the disabled check so the cooldown entry goes even when quit messages are
		// off.
		cooldown_lastMessage.remove(event.getPlayer());
		if(getConfig().getBoolean("Quit.disabled") == true) return;
			
		final Player player = event.getPlayer();
		// Entries: one leading character, the permission group up to the last '$', then the message
		for(String s : getConfig().getStringList("Quit.messages")){
			final String group = s.substring(1,s.lastIndexOf('$'));
			if(player.hasPermission("EChat.quit." + group)){
				
				event.setQuitMessage(s.substring(s.lastIndexOf('$')+1).replace("&", "§")
						.replace("%player%", player.getDisplayName()));
				
				return;
			}
		}
		event.setQuitMessage("");
	}
}
