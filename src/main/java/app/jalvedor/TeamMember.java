package app.jalvedor;

import java.util.Comparator;

/**
 * One member of a challenge team with the answer shown for them. The adapter shows the first name
 * then the last name; the picture is photoPath + userPhoto.
 */
public class TeamMember {
    /** The team leader first, then by last and first name. */
    public static final Comparator<TeamMember> COMPARATOR = Comparator.comparing((TeamMember m) -> !m.isManager)
            .thenComparing(m -> m.lastname).thenComparing(m -> m.firstname);

    private final int id;
    private final String firstname, lastname, userPhoto, photoPath, answer;
    private final boolean isManager;

    public TeamMember(int id, String firstname, String lastname, String userPhoto, String photoPath, boolean isManager, String answer) {
        this.id = id;
        this.firstname = firstname;
        this.lastname = lastname;
        this.userPhoto = userPhoto;
        this.photoPath = photoPath;
        this.isManager = isManager;
        this.answer = answer;
    }

    public String getFirstName() { return firstname; }
    public String getLastName() { return lastname; }
    public String getImageBaseUrl() { return photoPath; }
    public String getImagePath() { return userPhoto; }
    public boolean isLeader() { return isManager; }
    public String getAnswer() { return answer; }
}
