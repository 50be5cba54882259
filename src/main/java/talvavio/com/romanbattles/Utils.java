/*
 * Places the soldiers of the player's and enemy armies on the battle field by giving each
 * SoldierBase x/y coordinates, company by company, in columns of up to twenty soldiers. Company
 * commanders, army commanders and honour guards get their own positions beside those columns. For
 * a campaign battle, the enemy layout is chosen at random among line, S, C and box shapes
 * according to how many companies it has. getMaxXAndYCoordinates then scans both armies to size
 * the tile grid for panning, so it only gives a useful result after placement has run. General
 * helpers follow: a list of one soldier per type for an army type, zoom-aware touch hit tests,
 * one-time death handling, campaign save and load as JSON in SharedPreferences, looping music
 * control and reading a JSON army from a reader.
 */
package talvavio.com.romanbattles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import talvavio.com.romanbattles.model.Army;
import talvavio.com.romanbattles.model.CampaignHolder;
import talvavio.com.romanbattles.model.CavBase;
import talvavio.com.romanbattles.model.Company;
import talvavio.com.romanbattles.model.CompanyCallback;
import talvavio.com.romanbattles.model.CoordinateMap;
import talvavio.com.romanbattles.model.DeathUnit;
import talvavio.com.romanbattles.model.GameEvent;
import talvavio.com.romanbattles.model.MeleeBase;
import talvavio.com.romanbattles.model.RangeBase;
import talvavio.com.romanbattles.model.SoldierBase;
import talvavio.com.romanbattles.model.SoldierCallback;
import talvavio.com.romanbattles.model.SpearBase;

public class Utils {

	public static final byte INITIAL_X=30;
	/**
	 * INITIAL_Y times 10 gives the 150-unit drop of a non-honour-guard company commander below the
	 * company's starting y in assignInitialManualCoordinatesToCompany.
	 */
	public static final byte INITIAL_Y=15;


	// **************************** assign coordinates and other necessary initial values to companies and soldiers (initially local to field) *******************************

	// use to give manual coordinates to certain soldiers(eg: army commander on the map)
	public static void assignInitialManualCoordinatesToCompany(float xAxis,float yAxis,Company company,boolean isHonourGuard,boolean isUserArmy)
	{


		// Honour guard: the commander sits exactly at (xAxis, yAxis), and the guards form one
		// column 30 units to its right, starting 37.5 above it and 15 apart, with no wrap at
		// twenty. A commander at y=200 puts the guards at 162.5, 177.5, 192.5 and so on.
		if(isHonourGuard)
		{
			company.getCompanyCommander().x=xAxis;
			company.getCompanyCommander().y=yAxis;
			float y=(float)(company.getCompanyCommander().y-(37.5));

			for(SoldierBase soldierBase:company.getCompanySoldiers())
			{

				// The second argument is true for enemy soldiers, the same value
				// basicLineFormationRightSide passes for the enemy side.
				SoldierBase.assignAnimation(soldierBase,!isUserArmy,SoldierBase.ANIMATION_STATE.STANDING);


				if(soldierBase!=company.getCompanyCommander())
				{
					soldierBase.x=xAxis+30;
					soldierBase.y=y;
					y+=15;
				}
			}
		}
		else
		{

			// Ordinary company: soldiers fill columns of twenty, 15 apart, and each new column
			// moves 30 to the left and restarts at yAxis. For example, 45 non-commander soldiers
			// at xAxis=300 give columns at 300, 270 and 240 holding 20, 20 and 5 soldiers.
			short xcount=0;
			float x=xAxis;
			float y=yAxis;

			for(SoldierBase base:company.getCompanySoldiers())
			{
				SoldierBase.assignAnimation(base,!isUserArmy,SoldierBase.ANIMATION_STATE.STANDING);

				// The skip comes after assignAnimation, so the commander still gets its standing
				// animation but takes no column slot and does not advance xcount.
				if(base==company.getCompanyCommander())continue;

				if(xcount==20)
				{x-=30;
					y=yAxis;
					xcount=0;
				}

				base.x=x;
				base.y=y;
				y+=15;
				xcount++;
			}

			if(company.getCompanyCommander()!=null) {


				// The side is read from the commander's own userArmy field, not from the
				// isUserArmy argument.
				if(company.getCompanyCommander().userArmy)
				{
					// The size includes the commander: 41 soldiers give 41/20 = 2, so the
					// commander goes to xAxis-60. An enemy commander instead stands 30 to the
					// right of the first column.
					company.getCompanyCommander().x=xAxis-(30 * (company.getCompanySoldiers().size() / 20));

				}
				else
				{company.getCompanyCommander().x=(xAxis+30);}


				company.getCompanyCommander().y = yAxis + (INITIAL_Y * 10);

			}

		}

	}

//	use to assign initial coordinates for user owned units in a preassigned formation
	public static void assignInitialAutomaticCoordinates(Army userArmy,Army enemyArmy,Bitmap tile)
	{

		userArmy.forEveryHonourGuardExecute(new SoldierCallback() {
			@Override
			public void execute(SoldierBase soldierBase) {
				soldierBase.setUserArmy(true);
				SoldierBase.assignAnimation(soldierBase,false, SoldierBase.ANIMATION_STATE.STANDING);//player is always owner of honour guard
			}
		});



		// One-element array so the anonymous callback can write to it; it keeps the largest y
		// reached after a company's last soldier (one 15-unit step past that soldier).
		final int[] maxY={0};
		userArmy.forEveryCompanyExecute(new CompanyCallback() {

			// This field lives as long as the callback object, so it counts the non-empty
			// companies across all execute calls.
			int companyCount=0;
			@Override
			public void execute(Company company) {


				SoldierBase companyCommander=company.getCompanyCommander();

				if(company!=null && !company.getCompanySoldiers().isEmpty())
				{

					// Each non-empty company gets its own 300-unit band starting at y=65; the
					// third one (companyCount 2) starts at 665.
					short yAxis=(short)((companyCount*300)+65);
					short xcount=0;

					// User columns start at x=250 and step 30 to the left after every twentieth
					// placed soldier.
					int x=250;

					for(SoldierBase soldierBase:company.getCompanySoldiers())
					{

						SoldierBase.assignAnimation(soldierBase,false,SoldierBase.ANIMATION_STATE.STANDING);
						soldierBase.setUserArmy(true);

						if(soldierBase==companyCommander)continue;


						if(xcount==20)
						{
							x-=30;
							yAxis=(short)((companyCount*300)+65);
							x=(short)x;
							xcount=0;
						}

						soldierBase.x=x;
						soldierBase.y=yAxis;

						yAxis+=15;
						xcount++;
					}

					if(yAxis>maxY[0])
					{
						maxY[0]=yAxis;
					}

					companyCount++;
				}



				// companyCount was already incremented for a non-empty company, so companyCount-1
				// is its band, and y=band*300+150 puts the commander at x=30 level with the band's
				// middle.
				if(companyCommander!=null)
				{


					companyCommander.x=30;
					companyCommander.y=(short) ((companyCount-1)*300+150);

				}
			}
		});

		// Runs after every company, so the army commander's final place is centred on the
		// maxY of all companies seen; an army with no companies still gets its place.
		if(userArmy.getArmyCommander()!=null)
		{
			userArmy.getArmyCommander().setUserArmy(true);

			userArmy.getArmyCommander().x=0;
			// With maxY=965 the army commander gets y=482 and its guards a column at x=50 starting
			// at 444.5, 15 apart.
			userArmy.getArmyCommander().y=(short)(maxY[0]/2);

			float y=(float)(userArmy.getArmyCommander().y-(37.5));

			for(SoldierBase base:userArmy.getHonourGuardCompany().getCompanySoldiers())
			{
				if(base!=userArmy.getArmyCommander())
				{

					base.setUserArmy(true);

					base.x=50;
					base.y=y;
					y+=15;
				}
			}

		}
		// The enemy is always laid out after the user army, with the tile-based line layout,
		// whatever the user layout was.
		basicLineFormationRightSide(enemyArmy,tile);//use this formation for the enemy in battle always

	}


	// picks a random formation and position for the enemy army on the campaign map
	public static void assignEnemyBattlePositionInCampaign(Army enemyArmy,Bitmap tile,CoordinateMap coordinateMap)
	{
		Random r=new Random();

		// nextInt(n+1) yields 0..n, so randomX spans maxMapX/2 to maxMapX minus one tile width
		// inclusive; a map of 3000 with tiles of 500 gives 1500..2500. nextInt throws if that span
		// is negative.
		int randomX=(coordinateMap.maxMapX/2)+r.nextInt(((coordinateMap.maxMapX-(tile.getWidth()))-(coordinateMap.maxMapX/2))+1);
		// randomY spans two tile heights from the top to two tile heights from the bottom,
		// inclusive. Both values are drawn even when the line layout, which ignores them, is
		// chosen.
		int randomY=(tile.getHeight()*2)+r.nextInt(((coordinateMap.maxMapY-(tile.getHeight()*2))-(tile.getHeight()*2))+1);

		// Fewer than three companies always use the line; three to five choose one of four layouts
		// with equal odds.
		if(enemyArmy.getArmyCompanies().size()<3)
		{
			basicLineFormationRightSide(enemyArmy,tile);
			return;
		}
		else if(enemyArmy.getArmyCompanies().size()<6)
		{

			switch((short)(r.nextInt(4)+1))
			{
				case 1:
					basicLineFormationRightSide(enemyArmy,tile);
					break;
				case 2:
					sFormation(enemyArmy,randomX,randomY);
					break;
				case 3:
					openCFormationRightSide(enemyArmy,randomX,randomY);
					break;
				case 4:
					closeCFormationRightSide(enemyArmy,randomX,randomY);
					break;
			}

		}
		else
		{

			// Six or more companies: values 5 to 7 all fall to the box, so the box has 3/7 odds
			// and each other layout 1/7.
			switch((short)(r.nextInt(7)+1))
			{
				case 1:
					basicLineFormationRightSide(enemyArmy,tile);
					break;
				case 2:
					sFormation(enemyArmy,randomX,randomY);
					break;
				case 3:
					openCFormationRightSide(enemyArmy,randomX,randomY);
					break;
				case 4:
					closeCFormationRightSide(enemyArmy,randomX,randomY);
					break;
				default:
					boxFormation(enemyArmy,randomX,randomY);
					break;
			}

		}
	}



	/**
	 * Starting at (X, Y): companies 1–3 form a top row at X, X+100 and X+200. Companies 4–5 go to
	 * x X+400 at Y+100 and Y+200, and 6–8 form a row at Y+500 from X. Companies from the ninth on
	 * stack down x=X from Y+100. The army commander stands at (X+200, Y+450), with its guard 50 to
	 * the left, starting 50 above and 20 apart. Unlike the line layout, no animation or side flag
	 * is set here.
	 */
	private static void boxFormation(final Army enemyArmy,final int initialRandomX,final int initialRandomY)
	{
		enemyArmy.forEveryCompanyExecute(new CompanyCallback() {
			int currentX=initialRandomX;
			int currentY=initialRandomY;
			int count=1;
			int cmoveTop=1;
			int cmoveRight=1;
			int cmoveLeft=1;
			int cmoveDown=1;
			@Override
			public void execute(Company company) {
				if(count<=3)
				{
					assignCompanyCoordinates(currentX+(cmoveTop*100-100),currentY,company);
					cmoveTop++;
				}
				else if(count>3 && count<=5)
				{
					assignCompanyCoordinates((currentX+((cmoveTop+1)*100-100)),(currentY+(cmoveRight*100)),company);
					cmoveRight++;
				}
				else if(count>5 && count<=8)
				{
					assignCompanyCoordinates((currentX+(cmoveDown*100-100)),currentY+500,company);
					cmoveDown++;
				}
				else
				{
					assignCompanyCoordinates(currentX,(currentY+(cmoveLeft*100)),company);
					cmoveLeft++;
				}
				count++;
			}
		});

		if(enemyArmy.getArmyCommander()!=null)
		{
			enemyArmy.getArmyCommander().x=initialRandomX+200;
			enemyArmy.getArmyCommander().y=initialRandomY+(450);

			float y=enemyArmy.getArmyCommander().y-50;

			for(SoldierBase base:enemyArmy.getHonourGuardCompany().getCompanySoldiers())
			{
				if(base!=enemyArmy.getArmyCommander())
				{
					base.x=(enemyArmy.getArmyCommander().x-50);
					base.y=y;
					y+=20;
				}
			}
		}
	}

	/**
	 * With start (X, Y): companies 1, 9, 10… go to X, X+100, X+200… on row Y. Companies 2–5 go to
	 * x X-100 at Y+100..Y+400, and 6–8 go to X, X+100, X+200 at Y+500, since cmoveDown has reached
	 * 5. The commander stands at (X+200, Y+200) with its guard column 50 to its left.
	 */
	private static void closeCFormationRightSide(final Army army,final int initialRandomX,final int initialRandomY)
	{
		// top row to the right, a column to the left going down, then a bottom row to the right

		army.forEveryCompanyExecute(new CompanyCallback() {
			int currentX=initialRandomX;
			int currentY=initialRandomY;
			int count=1;
			int cmoveRight=1;
			int cmoveDown=1;
			int cmoveBottom=1;
			@Override
			public void execute(Company company) {

				if(count==1 || count>8)
				{
					//first company and any beyond the eighth go on the top row
					assignCompanyCoordinates(currentX+(cmoveRight*100-100),currentY,company);
					cmoveRight++;
				}
				else if(count>=2 && count<=5)
				{
					assignCompanyCoordinates(currentX-100,currentY+(cmoveDown*100),company);
					cmoveDown++;
				}
				else if(count>5)
				{
					assignCompanyCoordinates(currentX+(cmoveBottom*100-100),(currentY+(cmoveDown*100)),company);
					cmoveBottom++;
				}

				count++;

			}
		});

		if(army.getArmyCommander()!=null)
		{
			army.getArmyCommander().x=initialRandomX+200;
			army.getArmyCommander().y=initialRandomY+(200);

			float y=army.getArmyCommander().y-50;

			for(SoldierBase base:army.getHonourGuardCompany().getCompanySoldiers())
			{
				if(base!=army.getArmyCommander())
				{
					base.x=(army.getArmyCommander().x-50);
					base.y=y;
					y+=20;
				}
			}
		}
	}

	/**
	 * Mirror of the closed C: companies 1, 9… go to X, X-100… on row Y. Companies 2–5 go to x
	 * X+120 at Y+100..Y+400, and 6–8 go to X, X-100, X-200 at Y+500. The commander and guard are
	 * placed as in the other random layouts.
	 */
	private static void openCFormationRightSide(final Army army, final int initialRandomX, final int initialRandomY)
	{
		// top row to the left, a column to the right going down, then a bottom row to the left

		army.forEveryCompanyExecute(new CompanyCallback() {
			int currentX=initialRandomX;
			int currentY=initialRandomY;
			int count=1;
			int cmoveLeft=1;
			int cmoveDown=1;
			int cmoveBottom=1;
			@Override
			public void execute(Company company) {

				if(count==1 || count>8){
					//first company and any beyond the eighth go on the top row
					assignCompanyCoordinates(currentX-(cmoveLeft*100-100),currentY,company);
					cmoveLeft++;
				}
				else if(count>=2 && count<=5)
				{
					assignCompanyCoordinates(currentX+120,currentY+(cmoveDown*100),company);
					cmoveDown++;
				}
				else if(count>5){
					assignCompanyCoordinates(currentX-(cmoveBottom*100-100),(currentY+(cmoveDown*100)),company);
					cmoveBottom++;
				}

				count++;

			}
		});

		if(army.getArmyCommander()!=null)
		{
			army.getArmyCommander().x=initialRandomX+200;
			army.getArmyCommander().y=initialRandomY+(200);

			float y=army.getArmyCommander().y-50;

			for(SoldierBase base:army.getHonourGuardCompany().getCompanySoldiers())
			{
				if(base!=army.getArmyCommander())
				{
					base.x=(army.getArmyCommander().x-50);
					base.y=y;
					y+=20;
				}
			}
		}
	}

	/**
	 * Company 1 goes to X+200 and later top-row companies to X+300, X+400…, since the offset is
	 * cmoveTop*100+100. Companies 2–5 go to x X+100 at Y+100..Y+400. Companies 6–8 go to X, X-100,
	 * X-200 at Y+500, because cmoveRight is then 5.
	 */
	private static void sFormation(final Army army,final int initialRandomX,final int initialRandomY)
	{

		army.forEveryCompanyExecute(new CompanyCallback() {

			int currentX=initialRandomX;
			int currentY=initialRandomY;
			int count=1;
			int cmoveTop=1;
			int cmoveRight=1;
			int cmoveLeft=1;
			@Override
			public void execute(Company company) {

				if(count==1 || count>8)
				{
					//first company and any beyond the eighth go on the top row
					assignCompanyCoordinates(currentX+(cmoveTop*100+100),currentY,company);
					cmoveTop++;
				}
				else if(count>=2 && count<=5)
				{
					assignCompanyCoordinates(currentX+100,currentY+(cmoveRight*100),company);
					cmoveRight++;
				}
				else if(count>5)
				{
					assignCompanyCoordinates((currentX-(cmoveLeft*100-100)),currentY+(cmoveRight*100),company);
					cmoveLeft++;
				}
				count++;

			}
		});

		if(army.getArmyCommander()!=null)
		{
			army.getArmyCommander().x=initialRandomX+200;
			army.getArmyCommander().y=initialRandomY+(200);

			float y=army.getArmyCommander().y-50;

			for(SoldierBase base:army.getHonourGuardCompany().getCompanySoldiers())
			{
				if(base!=army.getArmyCommander())
				{
					base.x=(army.getArmyCommander().x-50);
					base.y=y;
					y+=20;
				}
			}
		}
	}

	/**
	 * Null or empty companies are left untouched. Soldiers go down columns 20 apart, each new
	 * column 20 to the left. Because xcount starts at 1, the first column holds 19 soldiers: 45
	 * soldiers give 19, 20 and 6. The commander goes to (xAxis, yAxis+50).
	 */
	private static void assignCompanyCoordinates(int xAxis,int yAxis,Company company)
	{

		if(company!=null && !company.getCompanySoldiers().isEmpty())
		{
			SoldierBase companyCommander=company.getCompanyCommander();

			int x=xAxis;
			int yCopy=yAxis;
			short xcount=1;

			for(SoldierBase base:company.getCompanySoldiers())
			{

				if(base==companyCommander)continue;


				if(xcount==20)
				{
					x-=20;
					yCopy=(short)yAxis;
					xcount=0;
				}

				base.x=x;
				base.y=yCopy;

				yCopy+=20;
				xcount++;
			}

			if(companyCommander!=null)
			{
				companyCommander.x=xAxis;
				companyCommander.y=(short)(yAxis+50);
			}

		}

	}

	/**
	 * Enemy version of the user layout: the same 300-unit bands per company, but columns start at
	 * three tile widths minus 200 and step 30 to the right. A tile width of 500 gives columns at
	 * 1300, 1330…, company commanders at 1510, the army commander at 1550 and its guard column at
	 * 1520.
	 */
	private static void basicLineFormationRightSide(Army army, Bitmap tile) {


		army.forEveryHonourGuardExecute(new SoldierCallback() {
			@Override
			public void execute(SoldierBase soldierBase) {
				soldierBase.setUserArmy(false);
				SoldierBase.assignAnimation(soldierBase,true,SoldierBase.ANIMATION_STATE.STANDING);
			}
		});


		final int[] maxY={0};
		army.forEveryCompanyExecute(new CompanyCallback() {


			int companyCount=0;
			@Override
			public void execute(Company company) {


				SoldierBase companyCommander=company.getCompanyCommander();

				if(company!=null && !company.getCompanySoldiers().isEmpty())
				{

					short xAxis=(short)((tile.getWidth()*3)-200);
					short yAxis=(short)((companyCount*300)+65);
					short count = 0;

					int x=xAxis;

					for(SoldierBase base:company.getCompanySoldiers())
					{

						SoldierBase.assignAnimation(base,true,SoldierBase.ANIMATION_STATE.STANDING);
						base.setUserArmy(false);

						if(base==companyCommander)continue;


						if(count==20)
						{
							x+=30;
							yAxis=(short)((companyCount*300)+65);
							x=(short)x;
							count =0;
						}

						base.x=x;
						base.y=yAxis;

						yAxis+=15;
						count ++;
					}

					if(yAxis>maxY[0])
					{
						maxY[0]=yAxis;
					}

					companyCount++;
				}



				if(companyCommander!=null)
				{


					companyCommander.x=(short)((tile.getWidth()*3)+10);
					companyCommander.y=(short) ((companyCount-1)*300+150);

				}
			}
		});

		if(army.getArmyCommander()!=null)
		{
			army.getArmyCommander().setUserArmy(false);

			army.getArmyCommander().x=(short)((tile.getWidth()*3)+50);
			army.getArmyCommander().y=(short)(maxY[0]/2);

			float y=(float)(army.getArmyCommander().y-(37.5));

			for(SoldierBase base:army.getHonourGuardCompany().getCompanySoldiers())
			{
				if(base!=army.getArmyCommander())
				{
					base.setUserArmy(false);

					base.x=(army.getArmyCommander().x-30);
					base.y=y;
					y+=15;
				}
			}

		}
	}

	// *********************** Get panning details for army's on the canvas ***************************************************

	public static int[] getMaxXAndYCoordinates(Army userArmy,Army enemyArmy,Bitmap tile,final int screenWidth,final int screenHeight)
	{
		// Only values above 0 are recorded, so negative coordinates never raise a maximum.
		final int[] coords={0,0,0,0};//0=max x,1=max y,2=horizontal tile count,3=vertical tile count

		userArmy.forEverySoldierExecute(new SoldierCallback() {
			@Override
			public void execute(SoldierBase base) {
				if(base.y>coords[1])
				{coords[1]=(int)base.y;}

				if(base.x>coords[0])
				{coords[0]=(int)base.x;}
			}
		});

		enemyArmy.forEverySoldierExecute(new SoldierCallback() {
			@Override
			public void execute(SoldierBase base) {
				if(base.y>coords[1])
				{coords[1]=(int)base.y;}

				if(base.x>coords[0])
				{coords[0]=(int)base.x;}
			}
		});

		// If the lowest soldier lies below one tile height, the vertical count is (maxY -
		// tileHeight)/tileHeight + 2; otherwise it is 2. With tiles of 500, a max y of 1300 gives
		// 800/500 + 2 = 3.
		if(coords[1]!=0)
		{

			int overflow=tile.getHeight()-coords[1];
			if(overflow<0)
			{overflow=Math.abs(overflow);

				coords[3]=(overflow/tile.getHeight());
				if(coords[3]>=0)
				{
					coords[3]+=2;
				}
				else
				{
					coords[3]+=1;
				}

			}
			else{coords[3]=2;}}
		else{coords[3]=2;}



		// The horizontal default when nothing extends past the first tile is 1, not 2 as for the
		// vertical count.
		if(coords[0]!=0)
		{

			int overflow=tile.getWidth()-coords[0];

			if(overflow<0)
			{overflow=Math.abs(overflow);

				// Same rule horizontally; tile width 500 gives 2 tiles for max x 700 and 3 tiles
				// for max x 1300.
				coords[2]=(overflow/tile.getWidth());
				if(coords[2]>=0)
				{
					coords[2]+=2;
				}
				else
				{
					coords[2]+=1;
				}

			}
			else{coords[2]=1;}
		}else{coords[2]=1;}

		// Ensures the grid at least covers the screen: a screen 1920 wide with 500-wide tiles
		// needs 1920/500 + 1 = 4 tiles.
		if((coords[2]*tile.getWidth())<screenWidth)
			coords[2]=(screenWidth/tile.getWidth()+1);

		if((coords[3]*tile.getHeight())<screenHeight)
			coords[3]=(screenHeight/tile.getHeight()+1);

		return coords;

	}



	// ****************** general utility methods *********************************

	public static List<SoldierBase> createFullTypedSoldierList(Army.ARMY_TYPES armyType)
	{
		// One new soldier per enum constant of the given army type, in the order melee, cavalry,
		// ranged, spear; if no constant matches, the list is empty.
		List<SoldierBase> baseList=new ArrayList<>();
		for(MeleeBase.MELEE_TYPES melee_enum:MeleeBase.MELEE_TYPES.values())
		{
			if(melee_enum.getArmyType()==armyType)
			{
				baseList.add(new MeleeBase(melee_enum));
			}
		}

		for(CavBase.CAV_TYPES cav_enum:CavBase.CAV_TYPES.values())
		{
			if(cav_enum.getArmyType()==armyType)
			{
				baseList.add(new CavBase(cav_enum));
			}
		}

		for(RangeBase.RANGE_TYPES range_enum:RangeBase.RANGE_TYPES.values())
		{
			if(range_enum.getArmyType()==armyType)
			{
				baseList.add(new RangeBase(range_enum));
			}
		}

		for(SpearBase.SPEAR_TYPES spear_enum:SpearBase.SPEAR_TYPES.values())
		{
			if(spear_enum.getArmyType()==armyType)
			{
				baseList.add(new SpearBase(spear_enum));
			}
		}

		return baseList;

	}

	/**
	 * Shows a modal "Upgrade" dialog with the given text; its Ok button has an empty handler, so
	 * the button only closes the dialog.
	 */
	public static void upgradeGate(Activity activity, String text)
	{
		AlertDialog.Builder alert = null;

			alert = new AlertDialog.Builder(activity,R.style.MyDialogTheme);

		alert.setTitle("Upgrade").setMessage(text)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});

		alert.show();

	}

	public static boolean viewIsTouched(int viewX,int viewY,int touchedX,int touchedY,float zoomIndex)
	{
		// The default hit radius is 50 world units.
		return viewIsTouched(viewX,viewY,touchedX,touchedY,zoomIndex,50);
	}

	public static boolean viewIsTouched(int viewX,int viewY,int touchedX,int touchedY,float zoomIndex,double radius)
	{
		// Dividing the touch point by zoomIndex turns screen coordinates into world coordinates.
		// At zoom 2, a touch at (400, 300) is tested as (200, 150), and a hit needs a distance
		// strictly below radius.
		if (CoordinateMap.distance(touchedX / zoomIndex, touchedY / zoomIndex, viewX, viewY) < radius) {
			return true;
		}else{return false;}
	}


	/**
	 * Each DeathUnit reaches the handler at most once across repeated calls, because the processed
	 * flag is set before the handler runs; a null list does nothing.
	 */
	public static void processDeathUnits(List<DeathUnit> deathSoldiers, GameEvent.UnitKilledEvent.UnitKilledEventHandler handler)
	{
		if(deathSoldiers!=null)
		{
			for(DeathUnit deathUnit:deathSoldiers)
			{
				if(!deathUnit.processed)
				{
					deathUnit.processed=true;
					handler.onUnitKilled(deathUnit.soldierBase);
				}

			}
		}
	}


	public static void saveCampaign(CampaignHolder campaignHolder,Activity activity)
	{
		try
		{
			// The campaign is stored as one JSON string under "campaign" in the private "ROMAN1"
			// preferences, which loadCampaign reads back. commit writes synchronously before the
			// toast.
			SharedPreferences settings = activity.getSharedPreferences("ROMAN1", Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = settings.edit();
			editor.putString("campaign", campaignHolder.toJSON().toString());
			editor.commit();

			Toast.makeText(activity,"Saved",Toast.LENGTH_LONG).show();
		} catch (JSONException e) {
			Toast.makeText(activity,"Error Saving Campaign",Toast.LENGTH_SHORT).show();
		}
	}

	public static CampaignHolder loadCampaign(Activity activity) throws JSONException {

		try
		{
			SharedPreferences settings = activity.getSharedPreferences("ROMAN1", Context.MODE_PRIVATE);
			// Any failure, including no saved campaign (getString then returns null), lands in the
			// catch and yields a fresh empty CampaignHolder.
			return new CampaignHolder(new JSONObject(settings.getString("campaign", null)));
		}
		catch(Exception e)
		{
			Toast.makeText(activity,"Error Loading Campaign",Toast.LENGTH_SHORT).show();
			return new CampaignHolder();
		}


	}

	public static int random(int min,int max){
		// Both bounds are inclusive: random(3, 5) returns 3, 4 or 5.
		return min + (int)(Math.random() * ((max - min) + 1));
	}

	public static MediaPlayer playerResume(MediaPlayer gameMediaPlayer,Activity activity,int file)
	{
		// The player is created only on first use; callers must keep the returned instance to
		// reuse it on later calls.
		if(gameMediaPlayer==null)
		{
			gameMediaPlayer = MediaPlayer.create(activity, file);

		}

		gameMediaPlayer.start();
		gameMediaPlayer.setLooping(true); //loop it on and on

		return gameMediaPlayer;
	}

	public static void playerPause(MediaPlayer gameMediaPlayer,Activity activity)
	{
		// Pauses always; stops and releases only when the activity is finishing, so a pause during
		// a temporary leave can be resumed.
		if (gameMediaPlayer != null) {
			gameMediaPlayer.pause();
			if (activity.isFinishing()) {
				gameMediaPlayer.stop();
				gameMediaPlayer.release();
			}
		}
	}

	public static JSONObject readArmy(BufferedReader reader)throws IOException,JSONException
	{
		String data="";

		String temp="";
		// Lines are joined without separators, which JSON allows since line breaks are only
		// whitespace between tokens; the reader is read to its end but not closed here.
		while((temp = reader.readLine()) != null){
			data+=temp;
		}

		return new JSONObject(data);
	}


}
