import com.quanorex.plugin.UidPlugin;

/** What a caller's code looks like: checks the token given as the first argument. */
public class Login {
    public static void main(String[] args) {
        UidPlugin plugin = new UidPlugin(args.length > 0 ? args[0] : "");
        if (plugin.getAuthorization() == 1) {
            System.out.println("user: " + plugin.getUserName() + ", corp: " + plugin.getCorpName()
                    + ", dept: " + plugin.getDeptName() + ", role: " + plugin.getRole());
        } else {
            System.out.println("refused: " + plugin.getError());
        }
    }
}
