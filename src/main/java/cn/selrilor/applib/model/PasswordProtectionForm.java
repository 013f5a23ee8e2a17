/*
 * Form with a name, a password and two question-and-answer pairs. Only question1 can be read back;
 * the other fields are set-only.
 */
package cn.selrilor.applib.model;

public class PasswordProtectionForm
{
    private String name;
    private String password;
    /**
     * Questions and answers are stored as given, with no check that both pairs are filled.
     */
    private String question1;
    private String answer1;
    private String question2;
    private String answer2;

    public void setName(String name)
    {
        this.name = name;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getQuestion1()
    {
        return question1;
    }

    public void setQuestion1(String question1)
    {
        this.question1 = question1;
    }

    public void setAnswer1(String answer1)
    {
        this.answer1 = answer1;
    }

    public void setQuestion2(String question2)
    {
        this.question2 = question2;
    }

    public void setAnswer2(String answer2)
    {
        this.answer2 = answer2;
    }

}
