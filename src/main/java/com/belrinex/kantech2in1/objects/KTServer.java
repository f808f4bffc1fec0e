package com.belrinex.kantech2in1.objects;

/**
 * A saved server: its name, its base address (http(s)://host:port), the user that logs in to it
 * and whether it is the default one (1) or not (0).
 */
public class KTServer {

    String serverName;
    String url;
    /**
     * Defaults to 0, so a new KTServer is not the default until set.
     */
    int isDefault;
    String userName;
    String passWord;

    public KTServer() {
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    /**
     * The server spinner shows each server by its name.
     */
    @Override
    public String toString() {
        // Returns null while serverName is unset.
        return serverName;
    }
}
