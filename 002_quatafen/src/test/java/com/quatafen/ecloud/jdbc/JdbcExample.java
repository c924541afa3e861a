package com.quatafen.ecloud.jdbc;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The README's example, java.sql only: a statement, a prepared statement with parameters and the
 * call of a script file, each result's rows printed. Its argument is the URL of a running QVS,
 * e.g. jdbc:quatafen:ecloud://127.0.0.1:8080?verify=code, whose worker holds demo/t1.txt (main
 * path) and demo/price.splx (store), as CloudDriverTest.readmeExample makes and runs them.
 */
public class JdbcExample {
	public static void main(String[] args) throws Exception {
		run(args[0], System.out);
	}

	public static void run(String url, PrintStream out) throws Exception {
		Class.forName("com.quatafen.ecloud.jdbc.CloudDriver");
		try (Connection con = DriverManager.getConnection(url)) {
			try (Statement st = con.createStatement()) {
				print(st.executeQuery("=file(\"demo/t1.txt\").import@t()"), out);
			}
			try (PreparedStatement ps = con.prepareStatement("=?1*?2")) {
				ps.setInt(1, 6);
				ps.setInt(2, 7);
				print(ps.executeQuery(), out);
			}
			try (PreparedStatement ps = con.prepareStatement("call demo/price(?,?)")) {
				ps.setDouble(1, 9.5);
				ps.setInt(2, 4);
				print(ps.executeQuery(), out);
			}
		}
	}

	static void print(ResultSet rs, PrintStream out) throws SQLException {
		int n = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			StringBuilder row = new StringBuilder();
			for (int i = 1; i <= n; i++) {
				row.append(i > 1 ? "\t" : "").append(rs.getObject(i));
			}
			out.println(row);
		}
	}
}
