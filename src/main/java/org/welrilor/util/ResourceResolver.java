/*
 * Resolves resource paths to input streams by prefixing a base directory and delegating to a
 * wrapped resolver. relativize stacks a new resolver on top of this one, so directory prefixes
 * build up through the chain.
 */
package org.welrilor.util;

import java.io.InputStream;

public class ResourceResolver implements Resolver<InputStream> {

	private Resolver<InputStream> base;
	private String basePath;
	
	public ResourceResolver() {
		
	}

	public ResourceResolver(Resolver<InputStream> base, String basePath) {
		this.base = base;
		if(basePath != null) {
			//window to unix path rule
			if(basePath.indexOf('\\') >= 0) {
				basePath = basePath.trim().replace('\\', '/');
			}
			if(basePath.length() > 0 && !basePath.endsWith("/")) {
				basePath += '/';
			}
		}
		this.basePath = basePath;
	}

	@Override
	public InputStream resolve(String path) {
		// With a null base path the path passes through unchanged; otherwise the normalized base,
		// which ends in '/' unless it is empty, is prepended.
		return this.base.resolve(this.basePath == null ? path : this.basePath + path);
	}

	public ResourceResolver relativize(String path) {
		if(path == null) {
			return this;
		}
		path = path.trim();
		//window to unix path rule
		if(path.indexOf('\\') >= 0) {
			path = path.replace('\\', '/');
		}
		if(path.length() == 0) {
			return this;
		}
		String dir = null;
		if(path.endsWith("/")) {
			dir = path;
		}else {
			//not endsWith /
			int idx = path.lastIndexOf("/");
			if(idx < 0) {
				//no "/" ignore
				return this;
			}
			if(idx == 0) {
				//the file just under / root dir
				dir = "/";
			}else {
				//relative file truncate filename
				dir = path.substring(0, idx);
			}
		}
		// For example, 'img/a.png' gives the dir 'img', which the constructor turns into the
		// prefix 'img/'.
		return new ResourceResolver(this, dir);
	}

}
