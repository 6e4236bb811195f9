/*
 * Plain holder for one service update: a title, the names of the affected routes and a url string.
 */
package com.velvetor.busbuddy;

public class ServiceUpdateInfo {
    public String title;
    public String[] busRoutesAffected;
    public String url;
}
