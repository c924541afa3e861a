/*
 * Declares an empty public class that has no fields, constructors or methods.
 */
package com.quatafen.ecloud.vm.jdbc.server;

public class ServerManager {
}
