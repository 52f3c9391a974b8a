/*
 * Singleton page handler for account registration. invoke receives the page's events, validates
 * and submits the register form, and onResult handles the service reply. A submit sets waiting
 * together with the loading popup, which onResult closes before showing either the error or the
 * success page filled from the returned account. That account is saved as the session when the
 * user later sends login.
 */
package unnamed;

public final class RegisterHandler implements PageHandler, ResultListener {
   
    private RegisterModel registerModel = new RegisterModel();
    
    private AccountInfo resultModel = new AccountInfo();
    
    private PopupBox loadingPopup;

    /**
     * Guards onResult: results that arrive before any submit are ignored.
     */
    private boolean waiting;

    /**
     * Account from the last successful registration; login saves it, so login needs a successful
     * result first.
     */
    private PayWayInfo account;
    
    public static final RegisterHandler INSTANCE = new RegisterHandler();
    
    private RegisterHandler() {}

    /**
     * Returns false for the events handled here and true for any other name; a null eventName
     * throws, and doRegister reads three strings from args.
     */
    public final boolean invoke(Object eventName, Object args[]) {
        
        /**
         * 　返回登陆界面
         */
        if(eventName.equals("backLogin")) {
            Display2.getCurrent().removePage(this);
            Display2.getCurrent().pushPage(new LoginController());
            return false;
        }
        
        /**
         * 　处理注册逻辑
         */
        else if(eventName.equals("doRegister")) {
            
            String nickName = (String)args[0];
            String PWD = (String)args[1];
            String protocol = (String)args[2];
            
            // Checks run in order: empty fields, nickname under 2 chars, password under 6, then
            // agreement; e.g. nickname "ab" with password "12345" fails only on the password.
            if(nickName.length() > 0 && PWD.length() > 0) {
                
                if(nickName.length() < 2)
                	Display2.showMessage("昵称由2-20位字符、字母或数字组成，请重新输入");
                else if(PWD.length() < 6)
                	Display2.showMessage("密码由6-20位字母或数字组成，请重新输入");
                else if(protocol.equals("false")) {
                	Display2.showMessage("要勾选\"同意\"Acme帐号服务协议，才能注册");
                	this.registerModel.setAgreed("true");
                    
                } else {
                    
                    /**
                     * 　提交请求、等待然后处理返回
                     */
                    this.waiting = true;
                    // The popup is kept so onResult can close it.
                    this.loadingPopup = Display2.showLoading(Display2.getText("REGISTER_LOADING"), 128, null, "cancelLogin");
                    
                    RegisterService.register(nickName, PWD,this);
                }
            } else
            	Display2.showMessage("昵称或密码不能为空，请重新输入");
            
            return false;
        }
        
        /**
         * 　登陆
         */
        else if(eventName.equals("login")) {
            
        	LoginCtrl.saveSession(this.account);
        	Display2.getCurrent().removePage(this);
        	AppContext.getContext().deliver(new Message(true, "login ok", 0, null));
            
            return false;
        }
        
        /**
         * 　返回
         */
        else if(eventName.equals("bak")) {
            
            this.onShow();
            return false;
        }
        
        return true;
    }
    
    public final void onShow() {
        
        Display2.showPage("/xml/register/register.xml",this.registerModel).show();
    }
    
    public final void onHide() {}
    
    public final void onResult(Message msg) {
        if(!this.waiting)
        	//　不是在等待注册返回的话就不处理
            return;
        
        // Safe to close because waiting and the popup are always set together in doRegister.
        this.loadingPopup.close();  // close the loading popup
        if(!msg.success) {
        	  Display2.showMessage(msg.message);
            
        } else {
            
            this.account = (PayWayInfo)msg.data;
            
            // Each value is copied into the success page's model and announced under its view key.
            this.resultModel.userName = this.account.account;
            this.resultModel.notifyChanged("valName");
            
            this.resultModel.nickName = this.account.nickName;
            this.resultModel.notifyChanged("valNickName");
            
            this.resultModel.password = this.account.password;
            this.resultModel.notifyChanged("valPwd");
            
            LoginHistoryDao.lock.status = 1;
            
            Display2.showPage("/xml/register/registerSucc.xml", this.resultModel).show();
        }
    }
}
