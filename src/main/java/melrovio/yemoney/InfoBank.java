/*
 * Sets the Arabic screen title and the preference key customer_bankcids on its InfoActivity base.
 */
package melrovio.yemoney;

public class InfoBank extends InfoActivity
{
	public InfoBank()
	{
		title = "الحسابات البنكية للتحويل";
		infoPref = "customer_bankcids";
	}
}
