package sk.obvatra.zonecode;

/**
 * Privacy policy, opened from the settings list and from the registration form: the terms screen
 * with the privacy text.
 */
public class OchranaOsobnychUdajovActivity extends PodmienkySluzbyActivity {

	@Override
	int getLayout() {
		return R.layout.activity_ochrana_osobnych_udajov;
	}
}
