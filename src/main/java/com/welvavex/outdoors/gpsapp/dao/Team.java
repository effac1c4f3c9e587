package com.welvavex.outdoors.gpsapp.dao;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A tracking team and its members. Id and server id are -1 until the team is stored locally or
 * known to the server. A refresh merges members by local user id: invalidateMembers, mark the
 * ones found valid (adding new ones), then removeInvalidMembers.
 */
public class Team {

    private int id = -1;
    private int serverId = -1;
    private String name;
    private final ArrayList<User> members = new ArrayList<User>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<User> getMembers() {
        return members;
    }

    public void addMember(User user) {
        members.add(user);
    }

    /**
     * Returns the member with the given local user id, or null.
     */
    public User findMember(int userId) {
        for (User u : members) {
            if (u.getId() == userId) {
                return u;
            }
        }
        return null;
    }

    public void invalidateMembers() {
        for (User u : members) {
            u.invalidate();
        }
    }

    public void removeInvalidMembers() {
        Iterator<User> i = members.iterator();
        while (i.hasNext()) {
            if (!i.next().isValid()) {
                i.remove();
            }
        }
    }
}
