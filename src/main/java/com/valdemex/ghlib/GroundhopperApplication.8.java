package com.valdemex.ghlib;

import android.app.Application;
import java.util.HashMap;

/**
 * Gereneric class to handle application states
 */

public class GroundhopperApplication extends Application {

    /**
     * Clubs keyed by their string id. attachBrazil reads this map directly, so it has to be filled
     * before that method runs; if the map itself is null, the first lookup throws.
     */
    public HashMap<String, Club> clubs;

    /**
     * Adds the Brazilian clubs to their state leagues by id, and adds each club's pGround to the
     * same league. Nothing is checked along the way. clubs and every league named here must
     * already exist when this runs. The first one that is missing stops the method with a
     * NullPointerException, and the leagues above it stay filled.
     */
    private void attachBrazil()
    {
        // l and c are reused in every block. Each club goes to whichever league was fetched last
        // above it, so moving a group of lines past a separator moves those clubs to another
        // league.
        League l;
        Club c;

        //---------------------------------------
        l = getLeagueByName("Campeonato Acriano 1ª Divisão");

        // HashMap.get returns null for a key that is not present. In that case addClub below is
        // still called with null, and only the following line throws when it reads c.pGround. Keys
        // are matched as exact strings, whether in the short or the long form.
        c = clubs.get("6627091382534144");
        // The club is added before its ground. The ground is always read from the club just
        // fetched and never looked up separately, so here a club and its pGround always go to the
        // same league.
        l.addClub(c);
        // Nothing here checks for repeats. If two clubs share a ground, or this method runs more
        // than once, addGround and addClub receive the same object again. Whether that makes a
        // second entry is up to League.
        l.addGround(c.pGround);

        c = clubs.get("4810375740522496");
        l.addClub(c);
        l.addGround(c.pGround);


        //---------------------------------------
        l = getLeagueByName("Campeonato Alagoano 1ª Divisão");

        c = clubs.get("2905992");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("2934097");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5772479150686208");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4714162206801920");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5784627599900672");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Amapaense 1ª Divisão");

        c = clubs.get("5548809912320000");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5326239430606848");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Amazonense 1ª Divisão");

        c = clubs.get("5994137446776832");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5930386710331392");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6029469391257600");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Baiano 1ª Divisão");

        c = clubs.get("1556162");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5026595601383424");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5051568688726016");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5086078314741760");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("2944030");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6039708962390016");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Brasiliense 1ª Divisão");

        c = clubs.get("5261356341133312");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5847174873088000");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Capixaba 1ª Divisão");

        c = clubs.get("5298471661731840");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5451710390599680");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Carioca Série A");

        c = clubs.get("4584648097136640");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1589052");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1583048");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1579065");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6271861570666496");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4760405402451968");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5321058424979456");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1583049");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5289675568709632");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5083687662125056");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Catarinense Série A");

        c = clubs.get("2943025");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5920302571716608");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("7890017");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("2946023");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1584040");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6604043740774400");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("2905993");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6397447358119936");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Cearense Série A");

        c = clubs.get("2933079");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6686743063429120");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5625708978110464");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5149347754803200");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Gaúcho - Gauchão");

        c = clubs.get("6480488625602560");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1589053");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1599008");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6589184223477760");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5031975920336896");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4624877646512128");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5613785645580288");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4864675535650816");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4973802194731008");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Goiano 1ª Divisão");

        c = clubs.get("5993772684935168");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5150345219014656");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1591044");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6355409963057152");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("2937045");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5460817981997056");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5247820019793920");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Maranhense 1ª Divisão");

        c = clubs.get("4858631040270336");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6056930179022848");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6323556652679168");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5318075349991424");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Mato-Grossense 1ª Divisão");

        c = clubs.get("5400699575730176");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5677875915128832");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5503484187115520");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6417583548923904");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Mineiro Módulo I");

        c = clubs.get("1583047");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("2945027");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5361173755068416");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1586051");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4738905425313792");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6068614859849728");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6712735974817792");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5789970941870080");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Mineiro Módulo II");

        c = clubs.get("2944029");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Paraense Série Ouro");

        c = clubs.get("6307709246767104");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("7894023");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5579986098454528");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5759916144852992");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6473293838155776");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Paraibano 1ª Divisão");

        c = clubs.get("6308517774360576");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5305100790661120");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4936428198821888");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Paranaense Primeira Divisão");

        c = clubs.get("2942037");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1593037");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6477112156356608");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6649690539950080");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("2942038");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4726234017693696");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Paulista Série A1");

        c = clubs.get("6629266137546752");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4606049784954880");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1582035");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5106158931017728");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4961710590918656");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1593038");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1536159");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1576051");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6387545780781056");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1584041");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4769928557101056");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5000421332484096");
        l.addClub(c);
        l.addGround(c.pGround);


        //---------------------------------------
        l = getLeagueByName("Campeonato Pernambucano Série A1");

        c = clubs.get("4698406387712000");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4867463103643648");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1590050");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5224189929717760");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6550863501852672");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4583200558940160");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1591045");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Piauiense 1ª Divisão");

        c = clubs.get("4987716190076928");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5091850717233152");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5294515862634496");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Potiguar 1ª Divisão");

        c = clubs.get("2938059");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("2941032");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6062328105664512");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6210652385312768");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Rondoniense Série A");

        c = clubs.get("6064654132445184");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6747744664289280");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Roraimense");

        c = clubs.get("6197988850401280");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5217903175532544");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6231316748042240");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Sergipano Série A1");

        c = clubs.get("5114746470662144");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6673986385608704");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("4799563831443456");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Sul-Mato-Grossense Série A");

        c = clubs.get("5432160974536704");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5138746835992576");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Tocantinense 1ª Divisão");

        c = clubs.get("4636858021576704");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5129178930216960");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("6126454901309440");
        l.addClub(c);
        l.addGround(c.pGround);


        //---------------------------------------
        l = getLeagueByName("Campeonato Paulista Série A2");

        // Leagues are handled in the order written. Each block adds only to the league fetched for
        // it, so the order matters only for how far the method gets before a failed lookup.
        c = clubs.get("2939047");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("2938060");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("1586052");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5103446319431680");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("7894022");
        l.addClub(c);
        l.addGround(c.pGround);

        c = clubs.get("5051542516269056");
        l.addClub(c);
        l.addGround(c.pGround);

        //---------------------------------------
        l = getLeagueByName("Campeonato Paulista Série A3");

        //---------------------------------------
        l = getLeagueByName("Campeonato Gaúcho Divisão de Acesso");

    }
}
