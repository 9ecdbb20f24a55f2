// Stand-in for the annotation-injection library's ResponseEntity: the server's answer as text.
package com.android.pc.ioc.internet;

public class ResponseEntity {
	private final String content;

	public ResponseEntity(String content) {
		this.content = content;
	}

	public String getContentAsString() {
		return content;
	}
}
