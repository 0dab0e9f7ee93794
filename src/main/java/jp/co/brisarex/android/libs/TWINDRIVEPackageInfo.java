/*
 * A bean of three independent strings: a URL fragment, a package name and a class name. Each is
 * set and read through its own setter and getter, and all start null.
 */
package jp.co.brisarex.android.libs;

/**
 * URL に含まれる文字列と、それを開くアプリのパッケージ名・クラス名の組
 */
public class TWINDRIVEPackageInfo {

	private String urlContains;
	private String pkgName;
	private String clsName;

	public String getUrlContains() {
		return urlContains;
	}

	public void setUrlContains(String urlContains) {
		this.urlContains = urlContains;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getClsName() {
		return clsName;
	}

	public void setClsName(String clsName) {
		this.clsName = clsName;
	}
}
