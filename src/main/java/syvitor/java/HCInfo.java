/*
 * Returned by SyviTor.getHostControllerInfo; both public strings stay null until assigned.
 */
package syvitor.java;

public class HCInfo {
    public String name;
    public String rootHubName;
}
