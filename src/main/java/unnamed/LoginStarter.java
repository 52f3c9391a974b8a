package unnamed;

final class LoginStarter {

    LoginStarter(LoginController _loginFrame) {
    }
}
