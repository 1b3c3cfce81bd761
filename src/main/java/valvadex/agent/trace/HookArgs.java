package valvadex.agent.trace;

/** The traced method and its call: what a service-start plugin sees. */
public class HookArgs {
	public String className;
	public String method;
	public String desc;
	public Object _this;
	public Object[] args;

	public HookArgs(String className, String methodName, String methodDesc, Object _this, Object[] args) {
		this.className = className;
		this.method = methodName;
		this.desc = methodDesc;
		this._this = _this;
		this.args = args;
	}
}
